parcelable android.content.Intent;
parcelable android.nfc.Tag;

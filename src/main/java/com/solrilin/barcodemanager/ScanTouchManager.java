/*
 * Shows a draggable image button in an overlay window and fades it in while pressed and out after
 * release. createScanTouch must run first: it loads the asset image, fills the shared layout
 * parameters and adds the view, and every later resize, move or removal updates that same window.
 * Touch events move the window, and a release that moved under 5 pixels fires the stored click
 * listener. The handler changes alphaLevel step by step, and the fadingOut flag, set from a
 * background thread, decides whether fading in or fading out keeps repeating.
 */
package com.solrilin.barcodemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * 扫描悬浮窗管理类
 */
public class ScanTouchManager extends ImageView {
	
	/**
	 * Taken from the application context, so the window is managed independently of any activity.
	 */
	private WindowManager windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

	private WindowManager.LayoutParams layoutParams = null;
	private float startX;
	private float startY;
	private float downRawX;
	private float downRawYAdjusted;
	boolean fadingOut;// 抬起500毫秒后置为true，进入渐隐状态

	private View.OnClickListener clickListener;
	private Thread fadeOutThread;// 抬起后的渐隐线程

	private int alphaLevel = 100;// 当前的透明度
	
	private float rawX, rawYAdjusted;

	public ScanTouchManager(Context context, WindowManager.LayoutParams params) {
		super(context);
		this.layoutParams = params;//通过传值确定传入的是哪个LayoutParams对象
	}
	
	/**
	 * Message 1 raises alpha by 50 every 100 ms up to 255 (100 → 150 → 200 → 250 → 255) unless
	 * fadingOut is set; message 0 lowers it by 10 down to a floor of 100, taking 16 steps from
	 * 255.
	 */
	Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1 && alphaLevel < 255) {
				alphaLevel = alphaLevel + 50;
				if (alphaLevel > 255) {
					alphaLevel = 255;
				}
				setAlpha(alphaLevel);// view透明度
				invalidate();
				if (!fadingOut && alphaLevel < 255) // 未进入渐隐状态时继续渐显
				{
					handler.sendEmptyMessageDelayed(1, 100);
				}
			} else if (msg.what == 0 && alphaLevel > 0) {
				alphaLevel = alphaLevel - 10;
				if (alphaLevel < 100) {
					alphaLevel = 100;
				}
				setAlpha(alphaLevel);// view透明度
				invalidate();
				if (fadingOut && alphaLevel > 100) // 渐隐状态时继续渐隐
				{
					handler.sendEmptyMessageDelayed(0, 100);
				}
			}
		}
	};

    @Override
	public boolean onTouchEvent(MotionEvent event) {// 在屏幕上移动
        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
		System.out.println("statusBarHeight:"+statusBarHeight);
		rawX = event.getRawX();
		// Subtracts the visible frame's top so y is measured in the same space as layoutParams.y.
		rawYAdjusted = event.getRawY()-statusBarHeight;
        switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press within 500 ms of the last release stops that release's fade-out.
			if (fadeOutThread != null)
				fadeOutThread.interrupt();
			fadingOut = false;
			handler.sendEmptyMessage(1);// 渐显handler
			// View-local touch offset, kept so the grabbed point of the button stays under the
			// finger while dragging.
			startX = event.getX();
			startY = event.getY();
			downRawX = rawX;
			downRawYAdjusted = rawYAdjusted;
            
            Log.i("tag", "startX" + startX + "====startY"
                    + startY);
            break;
		// On release the window is moved to the final point, then after 500 ms a background thread
		// sets fadingOut and starts the fade-out; the flag also stops any fade-in still running.
		case MotionEvent.ACTION_UP:
			updateLayoutPosition();
			fadeOutThread = new Thread() {
				@Override
				public final void run() {
					super.run();
					try {
						Thread.sleep(500);
						fadingOut = true;
						handler.sendEmptyMessage(0);
					} catch (Exception e) {
					}
				}
			};
			fadeOutThread.start();
			// Cleared after the final move; the next press sets them again before any move uses
			// them.
			startY = startX = 0;
			// 此处添加一个点击事件
			if (Math.abs(rawX - downRawX) < 5.0f && Math.abs(rawYAdjusted - downRawYAdjusted) < 5.0f) {
				if (clickListener != null) {
					clickListener.onClick(ScanTouchManager.this);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
            updateLayoutPosition();
			break;
		}
		// Consuming every event means the base view's click handling never runs, so clicks come
		// only from the check above.
		return true;
	}

	@Override
	public void setOnClickListener(View.OnClickListener onclicklistener) {
		// Only stored; onTouchEvent calls it after a tap.
		clickListener = onclicklistener;
	}

	private void updateLayoutPosition() {// 更新扫描的位置
		// Example: pressing at view offset (20, 30) and dragging to adjusted screen point (300,
		// 530) puts the window at (280, 500).
		layoutParams.x = (int) (rawX - startX);// 屏幕坐标和控件坐标的差别
		layoutParams.y = (int) (rawYAdjusted - startY);
		windowManager.updateViewLayout(this, layoutParams);
	}

    /**
     * 方法 1.定义图片 2.获取初始化的layoutpatams对象 3.相应值的设置
     */
    public void createScanTouch() {// 创建一个scanTouch的基本框架

		try {
			InputStream in = getContext().getAssets().open("scantouch_button.png");
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			setImageBitmap(bitmap);
		} catch (Exception e) {
		}
		
		setAlpha(100);// 设置view的透明度

        // System-level window; the flags let touches outside it reach other windows and keep it
        // from taking key focus.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;// 系统级窗口
        layoutParams.format = PixelFormat.RGBA_8888;// 窗口透明
		//设置窗口焦点
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;// 失去焦点

        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;// 调整悬浮窗口至左上角
        // 以屏幕左上角为原点，设置x、y初始值
        layoutParams.x = 480;
		layoutParams.y = 340;
        // 设置悬浮窗口长宽数据
        layoutParams.width = 100;
		layoutParams.height = 100;
		windowManager.addView(this, layoutParams);

    }

	/**
	 * 关闭这个扫描的view
	 */
    public void removeScanTouch() {

        // Works only after createScanTouch has added the view.
        windowManager.removeView(this);
	}

	/**
	 * 设置扫描的view的大小
	 */
	public void setScanTouchSize(int size) {
		layoutParams.width = size;
		layoutParams.height = size;
		// Like setScanTouchPosition, this updates the window added by createScanTouch, so it must
		// be called after it.
		windowManager.updateViewLayout(this, layoutParams);
	}

	/**
	 * 设置扫描的view的位置 当前用的是屏幕左上角的坐标
	 */
	public void setScanTouchPosition(int x, int y) {
		// 以屏幕左上角为原点，设置x、y初始值
		layoutParams.x = x;
		layoutParams.y = y;
		windowManager.updateViewLayout(this, layoutParams);
	}
}

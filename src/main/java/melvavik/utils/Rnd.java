package melvavik.utils;

import java.util.concurrent.ThreadLocalRandom;

public class Rnd
{
	/** A random number from min to max, both inclusive (min when max is below it). */
	public static int get(int min, int max)
	{
		if (max <= min)
			return min;
		return (int) ThreadLocalRandom.current().nextLong(min, (long) max + 1);
	}

	/** True with the given chance in percent. */
	public static boolean chance(int percent)
	{
		return ThreadLocalRandom.current().nextInt(100) < percent;
	}
}

/*
 * Ring buffer holding usage for context ids 2 and 0 over the last 4324 periods, two longs per
 * period. lastPeriodIndex is the slot of lastPeriodId, so period p sits at lastPeriodIndex -
 * lastPeriodId + p, wrapped by the capacity. Moving to a newer period clears each slot it passes.
 * Periods that fall out of the window are ignored by add and read as zero.
 */
package com.zalnetra.control.firewall.base.datamanager;

public final class SavedPeriodsUsage
{
	public static final int PERIOD_CAPACITY = 4324;

	public final long[] data = new long[PERIOD_CAPACITY * 2];
	public int lastPeriodId, lastPeriodIndex;
	/**
	 * Starts true and is set again by any non-zero add.
	 */
	public boolean dirty;

	public SavedPeriodsUsage()
	{
		dirty = true;
	}

	public void add(int periodId, int contextId, long usage)
	{
		final int shift = getShift(contextId);
		if(shift < 0)
			return;

		int pos;
		if(lastPeriodId == periodId)
			pos = lastPeriodIndex;
		else if(lastPeriodId < periodId)
		{
			do
			{
				++lastPeriodId;
				++lastPeriodIndex;
				if(lastPeriodIndex == PERIOD_CAPACITY)
					lastPeriodIndex = 0;
				data[lastPeriodIndex * 2] = 0;
				data[lastPeriodIndex * 2 + 1] = 0;
			}
			while(lastPeriodId < periodId);

			pos = lastPeriodIndex;
		}
		else
		{
			// With lastPeriodId 100 at index 5, period 98 maps to slot 3, while period -4224 or
			// older is dropped.
			if(periodId <= lastPeriodId - PERIOD_CAPACITY)
				return;

			pos = periodId + (lastPeriodIndex - lastPeriodId);
			if(pos < 0)
				pos += PERIOD_CAPACITY;
		}

		data[pos * 2 + shift] += usage;
		if(usage != 0)
			dirty = true;
	}

	public long get(int periodId, int contextId)
	{
		final int shift = getShift(contextId);
		if(shift < 0)
			return 0;

		if(lastPeriodId < periodId)
			return 0;

		if(periodId <= lastPeriodId - PERIOD_CAPACITY)
			return 0;

		int pos = lastPeriodIndex - lastPeriodId + periodId;
		if(pos < 0)
			pos += PERIOD_CAPACITY;

		return data[pos * 2 + shift];
	}

	public long getSum(int rangeStart, int rangeEnd, int contextId)
	{
		final int shift = getShift(contextId);
		if(shift < 0)
			return 0;

		if(lastPeriodId < rangeStart)
			return 0;

		if(rangeEnd <= lastPeriodId - PERIOD_CAPACITY)
			return 0;

		// The range is half-open and is clipped to the stored window, so only retained periods are
		// summed.
		if(rangeStart <= lastPeriodId - PERIOD_CAPACITY)
			rangeStart = lastPeriodId - PERIOD_CAPACITY + 1;

		if(rangeEnd > lastPeriodId)
			rangeEnd = lastPeriodId + 1;

		long sum = 0;
		final int base = lastPeriodIndex - lastPeriodId;
		for(int id = rangeStart;id < rangeEnd;++id)
		{
			int index = base + id;
			if(index < 0)
				index += PERIOD_CAPACITY;
			sum += data[index * 2 + shift];
		}

		return sum;
	}

	public int getLastPeriodId()
	{
		return lastPeriodId;
	}

	// only two contexts are stored per period: id 2 in slot 0, id 0 in slot 1
	private static int getShift(int contextId)
	{
		if(contextId == 2)
			return 0;
		else if(contextId == 0)
			return 1;
		else
			return -1;
	}
}

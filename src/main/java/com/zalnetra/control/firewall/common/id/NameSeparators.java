package com.zalnetra.control.firewall.common.id;

public final class NameSeparators {
	public final static int MAX_LABEL_LENGTH = 63; 
	
	// this is the maximum length of DNS names that is supported (253 chars)
	private final static int MAX_LENGTH = 253;
	
	// indexes of the last 16 "." separators (the first entry marks the start of the name)
	private final static int MAX_COMPONENTS = 16;
	private final int separatorsIndexes[]  = new int[MAX_COMPONENTS];
	
	private int labelCount;
	private int lastIndex;
	private int nextLabel;

	public NameSeparators() { }
	
	public void reset() {
		separatorsIndexes[0] = -1;
		labelCount = 1;
		lastIndex = -1;
	}
	
	public void add(int index, int charval) {
		lastIndex = index;
		if (charval != '.')
			return;
		if (labelCount >= separatorsIndexes.length) {
			for(int i=1; i<separatorsIndexes.length; ++i) {
				separatorsIndexes[i-1] = separatorsIndexes[i];
			}
			separatorsIndexes[separatorsIndexes.length - 1] = index;
		} 
		else {
			separatorsIndexes[labelCount++] = index;
		}
	}
	
	public void flip() {
		nextLabel = labelCount;
		//  if the name ends by a . character, we subtract 1 like if it is not there.
		if (nextLabel > 0 && lastIndex == separatorsIndexes[nextLabel - 1]) {
			--nextLabel;
		}
	}
	
	public boolean next() {
		return --nextLabel >= 0;
	}
	
	public int separatorIndex() {
		return separatorsIndexes[nextLabel];
	}
	
	public int labelLength() {
		int len;
		
		if (nextLabel + 1 >= labelCount) {
			len = lastIndex - separatorsIndexes[nextLabel];
		} else {
			len = separatorsIndexes[nextLabel + 1] - separatorsIndexes[nextLabel] - 1;
		}
		
		if (len >= 63)
			return 63;
		else
			return len;
	}
}

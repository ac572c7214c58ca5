/*
 * Names a DNS domain by the absolute buffer offsets of its label length bytes, leftmost label
 * first, and reads the characters from that buffer on demand, so the same buffer must be passed to
 * each method.
 */
package com.zalnetra.control.firewall.base.dpi.dns;

import java.nio.ByteBuffer;

public final class DNSName{

	final int[] labels;

	public DNSName(int[] intermediateLabels, int cutoffIndex){

		// Copies the used entries, because the parser refills its label array for the next name.
		this.labels = new int[cutoffIndex];

		for(int i=0; i<cutoffIndex; i++){
			this.labels[i] = intermediateLabels[i];
		}
	}

	public int toEncodedServerName(ByteBuffer data, byte[] output){

		int b = 0;
		for(int i=labels.length-1; i>=0; i--){
			int label = labels[i];
			byte length = data.get(label);
			label++;
			output[b] = length;
			b++;
			for(int j=0; j<length; j++){
				output[b] = data.get(label + j);
				b++;
			}
		}

		return b;
	}

	public String toStraightString(ByteBuffer data){
		StringBuilder str = new StringBuilder();

		for(int i=0; i<labels.length; i++){
			if(i>0){
				str.append('.');
			}
			int label = labels[i];
			byte length = data.get(label);
			label++;
			for(int j=0; j<length; j++){
				// Each byte becomes one char from 0 to 255.
				str.append((char)(data.get(label + j) & 0xFF));
			}
		}

		return str.toString();
	}
}

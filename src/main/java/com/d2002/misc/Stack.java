/*
 * First-in first-out buffer of ints with a fixed capacity: values are pushed at pushIndex and
 * taken from popIndex, so the oldest value leaves first. The live content is
 * stack[popIndex..pushIndex). After each pop, clean shifts the remaining values back to index 0
 * once popIndex passes cleaningThreshold, which frees room for later pushes.
 */
package com.d2002.misc;

import java.io.InputStream;

public class Stack {
	
	private int size;
	private int cleaningThreshold;
	private int pushIndex=0;
	private int popIndex=0;
	private int[] stack;
	private int[] content;
	private boolean contentUpToDate;
	
	public Stack(int size,int cleaningThreshold) {
		this.size=size;
		stack=new int[size];
		this.cleaningThreshold=cleaningThreshold;
	}
	
	public int[] getContent() {
		if (!contentUpToDate) {
			content=new int[pushIndex-popIndex];
			System.arraycopy(stack, popIndex, content, 0, pushIndex-popIndex);
		}
		return content;
	}
	
	public int getContentSize() {
		return pushIndex-popIndex;
	}
	
	public int getStackSize() {
		return size;
	}
	
	public void push(int data) throws Exception {
		if (pushIndex>=size)
			throw new Exception("Stack is full");
		stack[pushIndex++]=data;
		contentUpToDate=false;
	}
	
	public void push(int[] data) throws Exception {
		if (pushIndex+data.length>size)
			throw new Exception("Stack is full");
		System.arraycopy(data, 0, stack, pushIndex, data.length);
		pushIndex+=data.length;
		contentUpToDate=false;
	}
	
	public void push(InputStream in) throws Exception {
		// Reads only the bytes available without blocking, and stores each one as a value from 0
		// to 255.
		while (in.available()>0) {
			if (pushIndex+1>size)
				throw new Exception("Stack is full");
			stack[pushIndex++]=in.read();
			contentUpToDate=false;
		}
	}
	
	public void clear() {
		popIndex=pushIndex;
		clean();
	}
	
	public int pop() throws Exception {
		if (popIndex>=pushIndex)
			throw new Exception("No enought byte in the stack");
		int data=stack[popIndex++];
		clean();
		return data;
	}
	
	public int[] pop(int byteCount) throws Exception {
		int[] array=new int[byteCount];
		if (popIndex+byteCount>pushIndex)
			throw new Exception("No enought byte in the stack");
		System.arraycopy(stack, popIndex, array, 0, byteCount);
		popIndex+=byteCount;
		clean();
		return array;
	}
	
	private void clean() {
		// For example, with a threshold of 4, after popping 5 of 8 pushed values popIndex is 5, so
		// the 3 values left move to indexes 0 to 2 and pushIndex becomes 3.
		if (popIndex>cleaningThreshold) {
			System.arraycopy(stack, popIndex, stack, 0, pushIndex-popIndex);
			pushIndex-=popIndex;
			popIndex=0;
		}
	}

}

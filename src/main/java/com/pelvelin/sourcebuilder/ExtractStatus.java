package com.pelvelin.sourcebuilder;

import java.util.ArrayList;

/**
 * Progress of one schema extraction, written by the extraction thread and read by the source
 * frame's timer and waiting thread.
 */
public class ExtractStatus {

	/**
	 * Each field is volatile and is read on its own, so a reader may see totalTables and
	 * processedTables from different moments.
	 */
	private volatile int totalTables;
	private volatile int processedTables;
	private volatile String error;
	private volatile boolean complete;
	/**
	 * Guarded by this object's lock. getMessages hands out a copy, so a reader can iterate over it
	 * while the extraction thread keeps appending.
	 */
	private final ArrayList<String> messages = new ArrayList<String>();

	/**
	 * Appends a message to the log.
	 * 
	 * @param msg the message
	 */
	public synchronized void addMessage(String msg) {
		messages.add(msg);
	}

	/**
	 * Returns a copy of the messages logged so far, oldest first.
	 * 
	 * @return the messages
	 */
	public synchronized ArrayList<String> getMessages() {
		return new ArrayList<String>(messages);
	}

	/**
	 * Returns the last message logged, or null when there is none.
	 * 
	 * @return the last message
	 */
	public synchronized String getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public int getTotalTables() {
		return totalTables;
	}

	public void setTotalTables(int totalTables) {
		this.totalTables = totalTables;
	}

	public int getProcessedTables() {
		return processedTables;
	}

	public void setProcessedTables(int processedTables) {
		this.processedTables = processedTables;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	/**
	 * Returns true when the extraction failed.
	 * 
	 * @return true when an error is set
	 */
	public boolean hasError() {
		// Set only on failure, so null means no error so far.
		return error != null;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}
}

package com.inet.helpdesk.plugins.attachments.server.datacare;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Balances out how much "space" to reserve for each AttachmentType category for a list of entries in the attachment task preview.
 * 
 */
public class AttachmentPreviewEntryDistributionBalancer {

	private final int entryLimit;

	/**
	 * Inits the balancer's entry limit.
	 * @param entryLimit the limit. Any negative value will be treated as 0.
	 */
	public AttachmentPreviewEntryDistributionBalancer(int entryLimit) {
		this.entryLimit = Math.max(entryLimit, 0);
	}
	
	/**
	 * Balances out the distribution to show the most evenly distributed preview with as few entries in the preview table as possible.
	 * Slots are handed out round-robin, one per category with remaining entries, until the entry limit is reached
	 * or no entries are left.
	 * 
	 * @param attCounts array of total amounts per category
	 * @return for each array element of attCounts, a number of slots/spaces to reserve in the preview's table
	 *  so not too many entries for the attachments are shown. Values may not exceed the value of the corresponding (attCounts) array element.
	 * The sum of all return values may not exceed the entry limit.
	 */
	public int[] balance(int[] attCounts) {
		// as attCounts will be mutated, cpy it so the original array's contents won't get mutated.
		attCounts = Arrays.copyOf(attCounts, attCounts.length);
		for (int i = 0; i < attCounts.length; i++) {
			// Negative counts are treated as 0 so they never receive slots.
			attCounts[i] = Math.max(attCounts[i], 0);
		}
		
		int[] result = new int[attCounts.length];
		int processedEntriesCount = 0;

		// Equality is enough because the count grows by exactly one per slot. A limit of 0 ends
		// the loop at once.
		while (!isLimitReached(processedEntriesCount)) {
			int entriesToProcess = IntStream.of(attCounts).sum();
			if (entriesToProcess == 0) {
				break;
			}
			// One slot per non-empty category per round. E.g. counts {5,1,2} with limit 6 give
			// {1,1,1}, then {2,1,2}, then {3,1,2}.
			for (int i = 0; i < attCounts.length; i++) {
				int count = attCounts[i];
				if (count > 0) {
					attCounts[i]--;
					result[i]++;
					// a previewEntry for the attachment was processed
					processedEntriesCount++;
				}
				if (isLimitReached(processedEntriesCount)) {
					break;
				}
			}
		}
		
		return result;
	}

	private boolean isLimitReached(int processedEntriesCount) {
		return processedEntriesCount == entryLimit;
	}
}

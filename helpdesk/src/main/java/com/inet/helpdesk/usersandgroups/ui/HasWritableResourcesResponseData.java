/*
 * JSON response body for the writable-resources service. It holds a list of flat ResourceData rows
 * whose order and depth encode the tree, with a null parentId on top-level rows. The constructor
 * copies the given collection into a new list, so later changes to that collection do not alter
 * the response.
 */
package com.inet.helpdesk.usersandgroups.ui;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Resources with read / write access information, in tree order with their depth.
 */
@JsonData
public class HasWritableResourcesResponseData {

	private List<ResourceData> resources;

	public HasWritableResourcesResponseData(Collection<ResourceData> resources) {
		this.resources = new ArrayList<>(resources);
	}

	public List<ResourceData> getResources() {
		return resources;
	}

	/**
	 * One row of the tree. Its ID and parent ID are GUID strings, and the status text is empty
	 * when unset. Depth counts from 0 at a top-level row.
	 */
	@JsonData
	public static class ResourceData {

		private String id;
		private String parentId;
		private String displayName;
		private String statusText;
		private boolean readable;
		private boolean writable;
		private int depth;

		public ResourceData(String id, String parentId, String displayName, String statusText, boolean readable, boolean writable,
				int depth) {
			this.id = id;
			this.parentId = parentId;
			this.displayName = displayName;
			this.statusText = statusText;
			this.readable = readable;
			this.writable = writable;
			this.depth = depth;
		}

		public String getId() {
			return id;
		}

		public String getParentId() {
			return parentId;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getStatusText() {
			return statusText;
		}

		public boolean isReadable() {
			return readable;
		}

		public boolean isWritable() {
			return writable;
		}

		public int getDepth() {
			return depth;
		}
	}
}

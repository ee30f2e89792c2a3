/*
 * Mutable tree node whose layer name and name are fixed at construction. It carries a label, local
 * and remote version strings, a remark and a sync status. A whole tree is built by calling
 * addChild from the root downward, starting from a child list that is empty for each new node.
 */
package dravedor.gdt.actions.os.pojo;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

	public enum Status {
		Normal, Forbidden, Preparation, Syncing, Finish, Fail;

		/**
		 * Returns the constant's declared identifier, the same as name(); for example Syncing
		 * gives "Syncing".
		 */
		public String getName() {
			return name();
		}
	}

	private String layerName;
	private String name;
	private String label;
	private String localVersion;
	private String osVersion;
	private String remark;
	/**
	 * Each new node starts as Normal until setStatus changes it.
	 */
	private Status status = Status.Normal;
	private List<TreeNode> children = new ArrayList<>();

	public TreeNode(String layerName, String name) {
		this.layerName = layerName;
		this.name = name;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLocalVersion() {
		return localVersion;
	}

	public void setLocalVersion(String localVersion) {
		this.localVersion = localVersion;
	}

	public String getOSVersion() {
		return osVersion;
	}

	public void setOSVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Returns the live list, so adding to it directly has the same effect as addChild.
	 */
	public List<TreeNode> getChildren() {
		return children;
	}

	public void addChild(TreeNode child) {
		children.add(child);
	}
}

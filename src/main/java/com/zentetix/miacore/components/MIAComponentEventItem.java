/*
 * Holds three string ids that tie a component to a UI view and a component listener. The
 * no-argument constructor sets all three to empty strings rather than null.
 */
package com.zentetix.miacore.components;

public class MIAComponentEventItem {	
	private String componentId, uiViewId, componentListenerId;
	
	public MIAComponentEventItem() {
		componentId = "";
		uiViewId = "";
		componentListenerId = "";
	}
	
	/**
	 * Stores the values as given; null arguments stay null.
	 */
	public MIAComponentEventItem(String componentId, String uiViewId, String componentListenerId) {
		this.componentId = componentId;
		this.uiViewId = uiViewId;
		this.componentListenerId = componentListenerId;
	}

	public String getComponentId() {
		return componentId;
	}

	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	public String getUiViewId() {
		return uiViewId;
	}

	public void setUiViewId(String uiViewId) {
		this.uiViewId = uiViewId;
	}

	public String getComponentListenerId() {
		return componentListenerId;
	}

	public void setComponentListenerId(String componentListenerId) {
		this.componentListenerId = componentListenerId;
	}

}

/*
 * Read-only holder for a component's uid, name and target uid, plus its listener. All four are set
 * once in the constructor and have getters only.
 */
package com.zentetix.miacore.components;

import com.zentetix.miacore.components.listeners.ComponentListener;

public class MIAComponentInfo {
	private String uid, name, targetUid;
	private ComponentListener componentListener;
	
	public MIAComponentInfo(String uid, String name, String targetUid, ComponentListener componentListener) {
		this.uid = uid;
		this.name = name;
		this.targetUid = targetUid;
		this.componentListener = componentListener;
	}
	
	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getTargetUid() {
		return targetUid;
	}
	
	public ComponentListener getComponentListener() {
		return componentListener;
	}
}

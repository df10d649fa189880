/*
 * Stand-in for com.sromku.simple.fb.entities.Location of simple-fb (Facebook sign-in, not on Maven
 * Central): the profile's place ("location" of Graph's /me).
 */
package com.sromku.simple.fb.entities;

public class Location {

	private final String name;

	public Location(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}

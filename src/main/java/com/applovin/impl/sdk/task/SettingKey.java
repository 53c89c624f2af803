/*
 * Names a setting and holds its non-null default value. Each key takes a sequential id from a
 * class-wide counter, and keys order by name.
 */
package com.applovin.impl.sdk.task;

public class SettingKey<T> implements Comparable {

	private static int nextId = 0;

	private final int id;
	private final String name;
	private final T defaultValue;

	SettingKey( String name, T defaultValue ) {
		if ( name == null ) {
			throw new IllegalArgumentException( "No name specified" );
		}

		if ( defaultValue == null ) {
			throw new IllegalArgumentException( "No default value specified" );
		}

		this.name = name;
		this.defaultValue = defaultValue;
		// Ids follow construction order from 0: the first key gets 0 and the second gets 1.
		this.id = nextId;
		nextId++;
	}

	public int getId() {
		return id;
	}

	T castValue( Object value ) {
		// Casts with the default's runtime class, so an Integer key given a String throws
		// ClassCastException.
		return (T) defaultValue.getClass()
											 .cast( value );
	}

	public String getName() {
		return name;
	}

	public T getDefaultValue() {
		return defaultValue;
	}

	@Override
	public int compareTo( Object key ) {
		// A null argument or one that is not a SettingKey compares as equal and returns 0.
		if ( key == null || !( key instanceof SettingKey ) ) {
			return 0;
		} else {
			return name.compareTo( ( (SettingKey) key ).getName() );
		}
	}
}

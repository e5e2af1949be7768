package com.ge.med.terra.tap.dm;

/**
 * Abstracts a Name-Value pair for Subscriber Attributes and properties
 *
 */
public interface DMTagValueInterface
{
	/**
	 * Lookup is by tag. DMTag equality uses only the group and element numbers.
	 */
	public Object getValue(DMTag tag);
	
	public String getType();
}

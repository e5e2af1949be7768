package com.ge.med.idc;

/**
 * Interface for any object that also knows what Version it was compiled at. This allows it to be matched against the
 * "current" version or the application, etc.
 * 
 */

public abstract interface XjVersion {
    /**
     * method that prints the version information
     */
    public void printVersion();

    /**
     * gets the version information
     *
     * @return String The version information
     */
    public String getVersionString();

    /**
     * Gets the BuildDate.
     *
     * @return long The timestamp encoded in the Version object at build time
     */
    public long getBuildDate();

    /**
     * Gets the dependency information - i.e. component name, version, etc. And what it depends on
     *
     * @return String Information describing what this component needs.
     */
    public String getDependency();

    /**
     * Accessor method to return the name of the component
     * whose source contains this revision code.
     *
     * @return String The name of the component.
     */
    public String getComponentName();

    /**
     * Accessor for the Version
     *
     * @return String The string of the version
     */
    public String toString();
}

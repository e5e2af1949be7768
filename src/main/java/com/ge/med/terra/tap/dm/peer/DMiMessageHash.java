package com.ge.med.terra.tap.dm.peer;

import java.util.Hashtable;

/**
 * The response details a session peer attaches to a reply or an abort.
 */
public class DMiMessageHash extends Hashtable {
}

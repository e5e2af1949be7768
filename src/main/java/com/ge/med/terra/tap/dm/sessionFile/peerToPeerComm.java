package com.ge.med.terra.tap.dm.sessionFile;

/**
 * Link between two session peers that exchange composites directly.
 */
public class peerToPeerComm {
}

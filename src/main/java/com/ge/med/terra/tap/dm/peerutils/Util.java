package com.ge.med.terra.tap.dm.peerutils;

import com.ge.med.terra.tap.dm.DMSequence;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.DMTagValueInterface;

import java.util.ArrayList;

/**
 * Helpers for tag paths: tags alternating with sequence item indexes, e.g.
 * "(0x0008,0x1110)[0](0x0008,0x1155)" names tag (0008,1155) in item 0 of sequence (0008,1110).
 */
public class Util {

    /**
     * Splits a tag path into its parts: tags at even positions, item indexes at odd ones.
     */
    public static String[] breakupString(String path) {
        ArrayList parts = new ArrayList();
        for (String part : path.split("[\\[\\]]")) {
            if (part.trim().length() > 0)
                parts.add(part.trim());
        }
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    /**
     * The value a tag path names, read through the sequences on the way; null when a part of
     * the path is absent.
     */
    public static Object getValue(DMTagValueInterface object, String path) {
        String[] keys = breakupString(path);
        Object value = null;
        DMTagValueInterface node = object;
        for (int i = 0; i < keys.length && null != node; i += 2) {
            value = node.getValue(DMTag.parseTagString(keys[i]));
            node = null;
            if (i + 1 < keys.length) {
                if (!(value instanceof DMSequence))
                    return null;
                DMSequence seq = (DMSequence) value;
                int item = Integer.parseInt(keys[i + 1]);
                if (item >= seq.getNumberOfItems())
                    return null;
                node = seq.getItem(item);
                value = null;
            }
        }
        return value;
    }
}

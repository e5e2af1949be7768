/*
 * Represents a DICOM-style query as a binary tree. AND and OR nodes hold lhs and rhs subtrees, and
 * sequence nodes hold a tag plus an rhs subquery that is tested against the items of that
 * sequence. Leaves hold a tag with an optional search value and relation. A tree is built from a
 * query string, from a DicomData identifier, or from a tag and value directly. valid walks the
 * tree against a DMTagValueInterface and hands string matching to DMQueryUtil, writeDicom turns
 * the tree back into DicomData, and getTags and getResultValues gather the tags asked for without
 * a value.
 */
package com.ge.med.terra.tap.dm;

import com.archimed.dicom.DicomObject;
import com.archimed.dicom.TagValue;
import com.ge.med.terra.tap.Tap;
import com.ge.med.terra.tap.dm.peer.DMiSequence;
import com.ge.med.terra.tap.util.dicom.DicomCharSet;
import com.ge.med.terra.tap.util.dicom.DicomData;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.vr;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;
import java.util.logging.Level;

public class DMQuery {

    /**
     * Node kind: one of the query type constants, AND_OP, OR_OP or RESULT_OP. It decides which
     * other fields are meaningful, and it stays 0 (BOOLEAN_OP) if no constructor path assigns it.
     */
    public int qtype;

    // query types:
    public static final int BOOLEAN_OP = 0;
    public static final int RELATION_OP = 1;
    public static final int IOD_ID_TYPE = 2;
    public static final int OBJECT_ID = 3;
    public static final int SEQ_OP = 4;

    public static final int AND_OP = 10;
    public static final int OR_OP = 11;

    // relation types:
    public static final int GE_OP = 20;
    public static final int GT_OP = 21;
    public static final int EQ_OP = 22;
    public static final int LT_OP = 23;
    public static final int LE_OP = 24;
    public static final int NE_OP = 25;
    /**
     * Used both as a node type and as a relation value, marking a tag that is requested without a
     * value to match; such leaves are what getTags and getResultValues collect.
     */
    public static final int RESULT_OP = 26;

    // leaf (relation)
    public int group, element; // DICOM group, element #
    /**
     * Also holds the type name for IOD_ID_TYPE nodes and the id text for OBJECT_ID nodes.
     */
    public String sval; // search value

    // nodes (boolean)
    public DMQuery lhs, rhs; // left, right subtrees

    // relation operator of a leaf node:
    public int relation;

    /**
     * A null value makes a RESULT_OP leaf; any other value makes an equality leaf.
     */
    public DMQuery(int g, int e, String v) {
        setQuery(g, e, v);
    }

    public DMQuery(String q) {
        setQuery(q);
    }

    /**
     * Combines two existing queries under AND without copying either.
     */
    public DMQuery(DMQuery l, DMQuery r) {
        qtype = AND_OP;
        lhs = l;
        rhs = r;
    }

    public DMQuery(DicomData data) {
        this(data, 0);
    }

    public DMQuery(DicomData data, int startVRID) {
        this(data, startVRID, data.dicomCharsets());
    }

    /**
     * Builds a right-leaning AND chain from the elements of data, starting at index startVRID.
     * Each element becomes a leaf, or a SEQ_OP node if its value is a nested object, and the
     * remaining elements become the rhs.
     */
    public DMQuery(DicomData data, int startVRID, DicomCharSet[] dchs) {
        try {
            int i = 0;
            Enumeration vrs = data.enumerateVRs(true);

            // Checked before skipping so that an empty identifier fails at once; like every error
            // here, it is caught below and only logged.
            if (!vrs.hasMoreElements())
                throw new IllegalArgumentException("DicomData object should not be empty");

            // Skips the startVRID elements that an outer call has already turned into nodes.
            while (i < startVRID) {
                if (vrs.hasMoreElements()) {
                    vrs.nextElement();
                    i++;
                }
            }

            TagValue tv = (TagValue) vrs.nextElement();
            i++;

            // Element 0 is a group length, not a matching key, so the next element is used
            // instead.
            if (tv.getElement() == 0) {
                tv = (TagValue) vrs.nextElement();
                i++;
            }

            int g = tv.getGroup();
            int e = tv.getElement();

            // More elements remain, so this element becomes the lhs on its own copy, and the rest
            // of data, starting after it at index i, becomes rhs. Tags A, B and C thus give AND(A,
            // AND(B, C)).
            if (vrs.hasMoreElements()) {
                DicomData sdata = new DicomData();
                data.copyValue(g, e, sdata);
                lhs = new DMQuery(sdata, 0, dchs);
                qtype = AND_OP;
                rhs = new DMQuery(data, i, dchs);
            } else {
                // An empty value counts as no value. A nested DicomObject is wrapped as its own
                // DicomData and becomes the subquery of a SEQ_OP node on this tag.
                Object si = tv.size() > 0 ? tv.getValue() : null;
                if (si instanceof DicomObject) {
                    group = g;
                    element = e;
                    qtype = SEQ_OP;
                    rhs = new DMQuery(new DicomData(si), 0, dchs);
                } else {
                    // The caller's character sets are applied to data before its string is read; a
                    // null string yields a RESULT_OP leaf through setQuery.
                    data.setDicomCharsets(dchs);
                    setQuery(g, e, data.getString(g, e));
                }
            }

        } catch (Exception e) {
            // Failures are only logged, so the node keeps whatever fields were set before the
            // error.
            Tap.log.log(Level.WARNING, "Error when creating query: ", e);
        }
    }

    public void setQuery(int g, int e, String v) {

        group = g;
        element = e;
        sval = v;
        if (sval != null) {
            qtype = RELATION_OP;
            relation = EQ_OP;
        } else {
            qtype = RESULT_OP;
            relation = RESULT_OP;
        }
    }

    /**
     * Tries the forms in a fixed order: bracketed sequence syntax, then a split at the first " AND
     * ", then " OR ", then TYPE, (G,E) relations and ID. Because AND is tried before OR, "a OR b
     * AND c" becomes (a OR b) AND c.
     */
    public void setQuery(String q) {

        String tmp;

        try {

            if (q.indexOf(")[") >= 0) {
                // Any text containing ")[" goes to parseBrocket, so an AND inside brackets is not
                // split here.
                parseBrocket(q);
                return;
            }

            int i;

            if ((i = q.indexOf(" AND ")) >= 0) {
                qtype = AND_OP;
                lhs = new DMQuery(q.substring(0, i));
                rhs = new DMQuery(q.substring(i + 5));
                return;
            }

            if ((i = q.indexOf(" OR ")) >= 0) {
                // OR is accepted only when the property tap.dm.query.nondicom is "true"; otherwise
                // it is rejected as unsupported.
                if (Tap.getProperty("tap.dm.query.nondicom", "false")
                        .equalsIgnoreCase("true")) {
                    qtype = OR_OP;
                    lhs = new DMQuery(q.substring(0, i));
                    rhs = new DMQuery(q.substring(i + 4));
                    return;
                } else {
                    throw new IllegalArgumentException(
                            "Unsupported OR operator");
                }
            }

            // TYPE = <type> or TYPE != <type>
            if (q.indexOf("TYPE ") >= 0) {
                // This branch does not return, so the later checks still run on the same text.
                // indexOf("=") + 2 skips "= ", so "TYPE = X" and "TYPE != X" both give sval "X".
                qtype = IOD_ID_TYPE;
                if (q.indexOf(" != ") >= 0) {
                    sval = q.substring(q.indexOf("!=") + 2).trim();
                    relation = NE_OP;
                }
                if (q.indexOf(" = ") >= 0) {
                    sval = q.substring(q.indexOf("=") + 2).trim();
                    relation = EQ_OP;
                }
            }

            if (q.startsWith("(")) {
                // Example: "(0x0020,0x0013) >= 5". Integer.decode accepts hex with 0x or plain
                // decimal, j lands on ')', and the whitespace skip stops at '>', which is followed
                // by '=' and so gives GE_OP.
                qtype = RELATION_OP;
                i = q.indexOf("(");
                int j = q.indexOf(")");

                tmp = q.substring(i + 1, j);
                i = tmp.indexOf(",");
                element = Integer.decode(tmp.substring(i + 1).trim()).intValue();
                group = Integer.decode(tmp.substring(0, i).trim()).intValue();

                i = j + 1;
                while (i < q.length()
                        && (q.charAt(i) == ' ' || q.charAt(i) == '\t')) {
                    i++;
                }

                // Nothing after the tag means the tag is only requested for return.
                if (q.length() == i) {
                    relation = RESULT_OP;
                    qtype = RESULT_OP;
                } else if (q.charAt(i) == '=') {
                    relation = EQ_OP;
                } else if (q.charAt(i) == '!' && i + 1 < q.length()
                        && q.charAt(i + 1) == '=') {
                    relation = NE_OP;
                } else if (q.charAt(i) == '>') {
                    if (i + 1 < q.length() && q.charAt(i + 1) == '=') {
                        relation = GE_OP;
                    } else {
                        relation = GT_OP;
                    }
                } else if (q.charAt(i) == '<') {
                    if (i + 1 < q.length() && q.charAt(i + 1) == '=') {
                        relation = LE_OP;
                    } else {
                        relation = LT_OP;
                    }
                } else {
                    throw new IllegalArgumentException("Invalid query string");
                }
                // Two-character operators move i one step further, so substring(i + 1) starts
                // after the operator; for ">= 5" the value read is "5".
                if (relation == GE_OP || relation == LE_OP || relation == NE_OP)
                    i++;
                if (relation != RESULT_OP) {
                    // Without the nondicom property only equality is allowed. Surrounding quotes
                    // are removed by dropping the first and last character. An empty value makes
                    // charAt(0) throw, which becomes the parse error below.
                    if (Tap.getProperty("tap.dm.query.nondicom", "false")
                            .equalsIgnoreCase("true") || relation == EQ_OP) {
                        tmp = q.substring(i + 1).trim();
                        if (tmp.charAt(0) == '"') {
                            tmp = tmp.substring(1, tmp.length() - 1).trim();
                        }
                        sval = tmp;
                    } else {
                        throw new IllegalArgumentException("Unsupported "
                                + this.relString() + " relation");
                    }
                }
            }

            if (q.indexOf("ID =") >= 0) {
                // For "ID = abc", cutting the five characters of "ID = " leaves "abc"; this also
                // replaces whatever qtype earlier branches set.
                sval = q.substring(5);
                qtype = OBJECT_ID;
            }
        } catch (Exception e) {
            // Every failure, including number format and index errors, is rethrown with the query
            // text attached.
            throw new RuntimeException("error in parsing \"" + q + "\"", e);
        }
    }

    /**
     * Splits at the first " AND " outside all square brackets. Bracket depth is counted with a
     * stack over the characters before each candidate, and j resumes where the last scan stopped.
     * In "(0x8,0x1115)[(0x8,0x1150) = x AND (0x8,0x1155)] AND (0x10,0x10)" the first AND is at
     * depth 1 and is passed over, and the second, at depth 0, splits.
     */
    private void parseBrocket(String q) {

        int i = 0, j;
        Stack s = new Stack();

        for (j = 0; (i = q.indexOf(" AND ", i)) >= 0; i += 5) {
            for (; j < i; j++) {
                if (q.charAt(j) == '[') {
                    s.push(new Integer(1));
                } else if (q.charAt(j) == ']') {
                    // An unmatched ']' makes pop throw EmptyStackException, which setQuery reports
                    // as a parse error.
                    s.pop();
                }
            }
            if (s.empty()) {
                qtype = AND_OP;
                lhs = new DMQuery(q.substring(0, i));
                rhs = new DMQuery(q.substring(i + 5));
                return;
            }
            if (i > q.length()) {
                break;
            }
        }

        // No top-level AND was found, so the text is a single sequence query. Its tag comes from
        // the first (G,E), and the subquery is everything between the first '[' and the last ']',
        // so nested brackets stay inside it.
        if (q.indexOf(")[") >= 0) {
            String gid = q.substring(q.indexOf("(") + 1, q.indexOf(")"));
            element = Integer.decode(gid.substring(gid.indexOf(",") + 1).trim())
                    .intValue();
            group = Integer
                    .decode(gid.substring(0, gid.indexOf(",")).trim())
                    .intValue();

            qtype = SEQ_OP;
            lhs = null;
            rhs = new DMQuery(q.substring(q.indexOf('[') + 1, q
                    .lastIndexOf(']')));
        } else {
            throw new RuntimeException(
                    "[] are allowed only with sequence query: (G,E)[...]; no space allowed between (G,E) and [");
        }
    }

    /**
     * Returns RESULT_OP tags in left-to-right order, reached through AND nodes only; tags under
     * sequence or OR nodes are not included. Each entry is {group, element}.
     */
    public int[][] getTags() {
        ArrayList l = new ArrayList();
        putTags(l);
        return (int[][]) l.toArray(new int[l.size()][]);
    }

    /**
     * Prints the tags in decimal as (g,e) pairs separated by commas, on one line of standard
     * output.
     */
    public static void pl(int[][] tags) {
        for (int i = 0; i < tags.length; i++) {
            System.out.print((i == 0 ? "" : ",") + "(" + tags[i][0] + ","
                    + tags[i][1] + ")");
        }
        System.out.println();
    }

    private void putTags(ArrayList l) {
        if (qtype == RESULT_OP) {
            l.add(new int[] { group, element });
        }
        if (qtype == AND_OP) {
            lhs.putTags(l);
            rhs.putTags(l);
        }
    }

    /**
     * Same traversal as putTags, but returns null instead of an empty list when there is no result
     * tag. The null checks keep an empty side from hiding the other. Each call builds new vectors,
     * so addAll on lv changes no stored state.
     */
    public Vector<int[]> getResultValues() {
        if (qtype == RESULT_OP) {
            // leaf
            Vector<int[]> r = new Vector<int[]>(1);
            r.add(new int[] { group, element });
            return r;
        }

        if (qtype == AND_OP) {

            Vector<int[]> lv = lhs.getResultValues();
            Vector<int[]> rv = rhs.getResultValues();

            if (lv == null)
                return rv;
            if (rv == null)
                return lv;
            lv.addAll(rv);
            return lv;
        }

        return null;
    }

    /**
     * Depth-first search, lhs before rhs, for the first RELATION_OP leaf with tag (g,e). It also
     * descends into sequence subqueries through rhs, and returns null for a null tree or when
     * nothing matches.
     */
    public static String getValue(int g, int e, DMQuery q) {
        String r = null;
        if (null == q) {
            return null;
        }
        if ((q.qtype == RELATION_OP) && (g == q.group) && (e == q.element)) {
            r = q.sval;
        } else {
            r = getValue(g, e, q.lhs);
            if (null == r)
                r = getValue(g, e, q.rhs);
        }
        return r;
    }

    /**
     * Writes lhs, then this node, then rhs into data. A sequence node writes its subquery into a
     * fresh DicomData and stores that as the tag's value. RELATION_OP writes only sval, RESULT_OP
     * writes a null value, and IOD_ID_TYPE and OBJECT_ID nodes write nothing.
     */
    public void writeDicom(DicomData data) {
        if (qtype == SEQ_OP) {
            DicomData sq = new DicomData();
            rhs.writeDicom(sq);
            data.setValue(group, element, sq);
        } else {
            if (lhs != null)
                lhs.writeDicom(data);
            if (qtype == RELATION_OP) {
                data.setValue(group, element, sval);
            } else if (qtype == RESULT_OP) {
                data.setValue(group, element, null);
            }
            if (rhs != null)
                rhs.writeDicom(data);
        }
    }
    
    /**
     * AND and OR short-circuit left to right, and ID and result leaves always match. Any
     * exception, such as a search value that does not parse as a number, is logged at fine level
     * and treated as no match.
     */
    public boolean valid(DMTagValueInterface d) {
        try {
            switch (qtype) {
            case IOD_ID_TYPE:
                // Type names compare ignoring case; any relation other than EQ_OP acts as
                // not-equal.
                if (d.getType().equalsIgnoreCase(sval)) {
                    if (relation == EQ_OP) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    if (relation == EQ_OP) {
                        return false;
                    } else {
                        return true;
                    }
                }
            case OBJECT_ID:
                return true;
            case AND_OP:
                if (lhs.valid(d)) {
                    return rhs.valid(d);
                } else {
                    return false;
                }
            case OR_OP:
                if (lhs.valid(d)) {
                    return true;
                } else {
                    return rhs.valid(d);
                }
            case RELATION_OP:
                // (0008,0005) always matches
                if ((8 == group) && (5 == element)) {
                    return true;
                }
                // The Java type of the stored value picks the comparison, and sval is parsed into
                // the same kind of number where needed.
                Object o = d.getValue(new DMTag(group, element));
                if (o instanceof Long) {
                    return comp(((Long) o).longValue(), Long.parseLong(sval));
                } else if (o instanceof String) {
                    String vrName = vr.toString(dicomParser.dict.getVR(group,
                            element));
                    // Ordering relations on non-numeric strings compare text. The trimmed value's
                    // compareTo with sval, for example 1 for "B" against "A", is checked against 0
                    // by comp, so ">" holds for that pair.
                    if (relation != EQ_OP && relation != NE_OP) {
                        // Numeric strings (IS, DS) compare by value, others by text.
                        if (vrName.equals("IS") || vrName.equals("DS")) {
                            return comp(Double.parseDouble(((String) o).trim()),
                                    Double.parseDouble(sval.trim()));
                        }
                        return comp((long) ((String) o).trim().compareTo(sval), 0L);
                    }
                    // String equality uses DICOM-style matching. PN compares case-insensitively
                    // with * and ? wildcards, DA, TM and DT allow lower-upper ranges, and all
                    // other VRs compare case-sensitively with wildcards; NE_OP negates the result.
                    // For PN, "Sm?th*" matches "SMITHSON".
                    boolean m;
                    if (vrName.equals("PN")) {
                        m = DMQueryUtil.matchString((String) o, sval, false);
                    } else if (vrName.equals("DA")) {
                    	m = DMQueryUtil.matchDA((String) o, sval);
                    } else if (vrName.equals("TM")) {
                        m = DMQueryUtil.matchTM((String) o, sval);
                    } else if (vrName.equals("DT")) {
                        m = DMQueryUtil.matchDT((String) o, sval);
                    } else {
                        m = DMQueryUtil.matchString((String) o, sval, true);
                    }
                    return relation == NE_OP ? !m : m;
                } else if (o instanceof Integer) {
                    return comp(((Integer) o).intValue(), Integer.parseInt(sval
                            .trim()));
                } else if (o instanceof Short) {
                    return comp(((Short) o).intValue(), Integer.parseInt(sval
                            .trim()));
                } else if (o instanceof Float) {
                    return comp(((Float) o).doubleValue(), Double
                            .parseDouble(sval.trim()));
                } else if (o instanceof Double) {
                    return comp(((Double) o).doubleValue(), Double
                            .parseDouble(sval.trim()));
                } else if (o != null) {
                    // Unhandled value types are logged and fall through to false; a null value
                    // also ends in false.
                    Tap.log.log(Level.WARNING, "value: {0} not handled", o
                            .getClass().getName());
                }
                break;
            case RESULT_OP:
                return true;
            case SEQ_OP:
                return evaluateSeqQuery(d);
            }
        } catch (Exception ex) {
            Tap.log.fine(ex.toString());
        }
        return false;
    }

    /**
     * Applies this node's relation to l and h; RESULT_OP or any other code gives false.
     */
    private boolean comp(long l, long h) {
        switch (relation) {
        case GE_OP:
            return l >= h;
        case GT_OP:
            return l > h;
        case EQ_OP:
            return l == h;
        case LT_OP:
            return l < h;
        case LE_OP:
            return l <= h;
        case NE_OP:
            return l != h;
        }
        return false;
    }

    /**
     * Same relation mapping for floating-point values; NaN fails every relation except NE_OP.
     */
    private boolean comp(double l, double h) {
        switch (relation) {
        case GE_OP:
            return l >= h;
        case GT_OP:
            return l > h;
        case EQ_OP:
            return l == h;
        case LT_OP:
            return l < h;
        case LE_OP:
            return l <= h;
        case NE_OP:
            return l != h;
        }
        return false;
    }
    
    /**
     * Matches when at least one item of the sequence stored under this tag satisfies rhs. An empty
     * sequence, a missing value, a missing subquery or a value of any other type gives false.
     * DMSequence items come wrapped as DMSeqItem, while DMiSequence items are passed on directly.
     */
    private boolean evaluateSeqQuery(DMTagValueInterface d) {
        Object o = d.getValue(new DMTag(group, element));
        
        if ((o == null) || (rhs == null)) {
            return false;
        } else if (o instanceof DMSequence) {
            DMSequence dmSq = (DMSequence) o;
            int n = ((DMSequence) o).getNumberOfItems();
            for (int i = 0; i < n; i++) {
                if (rhs.valid(dmSq.getItem(i))) {
                    return true;
                }
            }
        } else if (o instanceof DMiSequence) {
            DMiSequence dmiSq = (DMiSequence) o;
            int n = dmiSq.getNumberOfItems();
            for (int i = 0; i < n; i++) {
                if (rhs.valid(dmiSq.getItem(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public String boolString() {
        return boolString(qtype);
    }

    /**
     * Text placed by toString between two subtrees; non-boolean types give "".
     */
    public static String boolString(int o) {
        switch (o) {
        case AND_OP:
            return " AND ";
        case OR_OP:
            return " OR ";
        default:
            return "";
        }
    }

    public String relString() {
        return relString(relation);
    }

    /**
     * Also used in the unsupported-relation error of setQuery; RESULT_OP and unknown codes give
     * "".
     */
    public static String relString(int o) {

        switch (o) {
        case GE_OP:
            return ">=";
        case GT_OP:
            return ">";
        case EQ_OP:
            return "=";
        case LT_OP:
            return "<";
        case LE_OP:
            return "<=";
        case NE_OP:
            return "!=";
        default:
            return "";
        }
    }

    /**
     * Prints tags in hex: group 16, element 16 with value x gives "( 0x10, 0x10)=x". OR sides are
     * wrapped in parentheses, and a BOOLEAN_OP node prints as empty text.
     */
    public String toString() {
        String m = "";

        switch (qtype) {
        case AND_OP:
            m += lhs + boolString() + rhs;
            break;
        case OR_OP:
            m += "(" + lhs + ")" + boolString() + "(" + rhs + ")";
            break;
        case SEQ_OP:
            m += "( 0x" + Integer.toHexString(group) + ", "
                    + "0x" + Integer.toHexString(element) + ")[" + rhs + "]";
            break;
        case RESULT_OP:
            m += "( 0x" + Integer.toHexString(group) + ", "
                    + "0x" + Integer.toHexString(element) + " )";
            break;
        case RELATION_OP:
            m += "( 0x" + Integer.toHexString(group) + ", "
                    + "0x" + Integer.toHexString(element) + ")" + relString() + sval;
            break;
        case IOD_ID_TYPE:
            m += "TYPE " + relString() + sval;
            break;
        case OBJECT_ID:
            m += "ID = " + sval;
            break;
        case BOOLEAN_OP:
            m += "";
            break;
        }
        return m;
    }
}

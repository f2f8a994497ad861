/*
 * Compares two part nodes attribute by attribute and returns a JSON object with one heading per
 * kind of mismatch: entries only in the program node, entries only in the master node, and entries
 * whose values differ. Both nodes become flat key/value maps, optionally reduced to the required
 * attributes, before Guava's Maps.difference splits them. The counters in errors add up over every
 * compare call on the same instance until resetErrorCounters. The static attributeDetails flag is
 * shared by all instances and decides whether the actual entries, and the part's label, are listed
 * under the headings.
 */
package util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import io.RequiredAttributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompareNodes {

    /**
     * When false, headings carry only counts and their object is left empty, except differing
     * entries when data types are not ignored.
     */
    private static boolean attributeDetails = true;
    /**
     * Index 0 counts program-only entries, 1 master-only entries and 2 differing entries; the
     * headings show these running totals, e.g. 2 then 1 program-only entries over two parts give a
     * second heading ending in 3.
     */
    private int[] errors = new int[3];

    public static void setAttributeDetailLevel(boolean details) { attributeDetails=details; }

    public ObjectNode compare(JsonNode program, JsonNode master, boolean ignoreDataTypes) {

        String pbsKey = "PBS: ";
        ObjectMapper mapper = new ObjectMapper();
        TypeReference<LinkedHashMap<String, Object>> type = new TypeReference<LinkedHashMap<String, Object>>() {
        };
        // LinkedHashMap keeps the node's field order in the listed entries.
        Map<String, Object> leftMap = mapper.convertValue(program, type);
        Map<String, Object> rightMap = mapper.convertValue(master, type);

        leftMap = FlatMapUtil.flatten(leftMap);
        rightMap = FlatMapUtil.flatten(rightMap);

        // Builds the part label from the program node as prefix-base-suffix, e.g. "A-100-B", or
        // "100-B" without a prefix; a missing base or suffix appears as null.
        StringBuilder pbs = new StringBuilder();
        if (leftMap.containsKey("prefix")) {
            pbs.append((String) leftMap.get("prefix")).append("-");
        }
        pbs.append((String) leftMap.get("base"));
        pbs.append("-").append((String) leftMap.get("suffix"));

        // Filtering comes after the label, so the label does not depend on those keys being
        // required.
        if (!RequiredAttributes.isEmpty()) {
            // reduce the flat maps to only those required attributes
            leftMap = RequiredAttributes.removeNonRequiredAttributes(leftMap);
            rightMap = RequiredAttributes.removeNonRequiredAttributes(rightMap);
        }

        ObjectNode node = mapper.createObjectNode();
        // Keys in only one map fall into the left-only or right-only sets, and keys in both with
        // unequal values fall into entriesDiffering.
        MapDifference<String, Object> difference = Maps.difference(leftMap, rightMap);

        errors[0] += difference.entriesOnlyOnLeft().size();
        errors[1] += difference.entriesOnlyOnRight().size();

        if (!difference.entriesOnlyOnLeft().isEmpty()) {
            ObjectNode programOnlyNode = mapper.createObjectNode();
            // Doubles stay doubles, other numbers become longs, booleans stay booleans, and
            // everything else is written as text.
            if (attributeDetails) {
                programOnlyNode.put(pbsKey, pbs.toString());
                difference.entriesOnlyOnLeft().forEach((k, v) -> {
                    if (v instanceof Number) {
                        if (v instanceof Double) {
                            programOnlyNode.put(k, ((Number) v).doubleValue());
                        } else {
                            programOnlyNode.put(k, ((Number) v).longValue());
                        }
                    } else if (v instanceof Boolean)
                        programOnlyNode.put(k, (Boolean) v);
                    else
                        programOnlyNode.put(k, v.toString());
                });
            }
            node.set("Entries only in the Program Node: " + errors[0], programOnlyNode);
        }

        if (!difference.entriesOnlyOnRight().isEmpty()) {
            ObjectNode masterOnlyNode = mapper.createObjectNode();
            if (attributeDetails) {
                masterOnlyNode.put(pbsKey, pbs.toString());
                difference.entriesOnlyOnRight().forEach((k, v) -> {
                    if (v instanceof Number) {
                        if (v instanceof Double) {
                            masterOnlyNode.put(k, ((Number) v).doubleValue());
                        } else {
                            masterOnlyNode.put(k, ((Number) v).longValue());
                        }
                    } else if (v instanceof Boolean)
                        masterOnlyNode.put(k, (Boolean) v);
                    else
                        masterOnlyNode.put(k, v.toString());
                });
            }
            node.set("Entries only in the Master Part File: " + errors[1], masterOnlyNode);
        }

        String msg;
        if (!difference.entriesDiffering().isEmpty()) {
            ObjectNode differingNode = mapper.createObjectNode();
            // The total before this part, used below to tell whether this part added any differing
            // entry.
            int counted = errors[2];
            // When data types are ignored, values whose text matches, such as 1 and "1", are not
            // counted as differences; without attribute details they are counted but not shown.
            if (ignoreDataTypes) {
                // Ignoring data types compares the values as text, so 1 and "1" match and are
                // skipped; a real difference records the master value.
                difference.entriesDiffering().forEach((k, v) -> {

                    // only count values whose text differs
                    if(!v.leftValue().toString().equals(v.rightValue().toString())) {
                        errors[2]++;

                        if (!attributeDetails) {
                            return;
                        }
                        if (v.rightValue() instanceof Number) {
                            if (v.rightValue() instanceof Double)
                                differingNode.put(k, ((Number) v.rightValue()).doubleValue());
                            else
                                differingNode.put(k, ((Number) v.rightValue()).longValue());
                        } else if (v.rightValue() instanceof Boolean)
                            differingNode.put(k, (Boolean) v.rightValue());
                        else
                            differingNode.put(k, v.rightValue().toString());
                    }
                });
            } else {
                // Each differing entry is written as Guava's "(left, right)" text, whatever the
                // attributeDetails flag is.
                difference.entriesDiffering().forEach((k, v) -> differingNode.put(k, v.toString()));
                errors[2]+=difference.entriesDiffering().size();
            }
            // A differing entry that was ignored adds no count, so no heading is added and the
            // result still reads as "{}".
            if (errors[2] > counted) {
                if (ignoreDataTypes)
                    msg = "Entries differing by Value Only: ";
                else
                    msg = "Entries differing by value and/or DataType: ";
                msg += errors[2];
                if (attributeDetails)
                    differingNode.put(pbsKey, pbs.toString());
                node.set(msg, differingNode);
            }
        }

        return node;
    }


    /**
     * Only 0, 1 and 2 are valid; any other index throws instead of reading outside the array.
     */
    public int getErrorIndex(int index) throws Exception {
        if(index < 0 || index > 2) throw new Exception("The index value must be 0, 1 or 2");
        return errors[index];
    }

    /**
     * Starts all three totals again from zero for the next compare calls.
     */
    public void resetErrorCounters(){
        errors = new int[3];
    }

}

/*
 * Static helpers for Vector: an in-place quicksort driven by an ObjectComparator, a readable
 * description, and copying between vectors and arrays. sort passes the whole index range to
 * quickSort, which partitions around the last element and recurses on each side, swapping elements
 * in place.
 */
package com.braberix.util;

import java.util.Enumeration;
import java.util.Vector;

public class VectorUtils {
    private VectorUtils() {
        super();
    }

    public static void sort(Vector vector, ObjectComparator comparator) {
        // An empty vector gives upper -1, which the base case in quickSort returns from at once.
        quickSort(vector, 0, vector.size() - 1, comparator);
    }

    public static void quickSort(Vector vector, int lower, int upper, ObjectComparator comparator) {
        if (upper <= lower) {
            return;
        }

        // The last element is the pivot; since it compares equal to itself, the upward scan always
        // stops by index upper.
        Object pivot = vector.elementAt(upper);
        int i = lower - 1;
        int j = upper;
        while (true) {
            while (comparator.compare(vector.elementAt(++i), pivot) < 0) {

            }
            // The j > 0 check stops the downward scan from reading below index 0.
            while (j > 0 && comparator.compare(vector.elementAt(--j), pivot) > 0) {

            }
            if (i >= j) {
                break;
            }
            swap(vector, i, j);
        }
        // Moves the pivot into slot i, where every element on its left compares no greater and
        // every one on its right no smaller, so recursion excludes it.
        swap(vector, i, upper);
        quickSort(vector, lower, i - 1, comparator);
        quickSort(vector, i + 1, upper, comparator);
    }

    public static void swap(Vector vector, int idx1, int idx2) {
        Object tmp = vector.elementAt(idx1);
        vector.setElementAt(vector.elementAt(idx2), idx1);
        vector.setElementAt(tmp, idx2);
    }

    public static String describe(Vector vector) {
        String ret;
        if (vector == null) {
            ret = "null";
        } else if (vector.size() == 0) {
            ret = "Vector []";
        } else {
            StringBuffer buf = new StringBuffer("Vector [");
            int idx = 0;
            Enumeration e = vector.elements();
            while (e.hasMoreElements()) {
                // Separators go only between elements: elements a, b give "Vector [a, b]".
                if (idx > 0) buf.append(", ");
                Object o = e.nextElement();
                buf.append(o == null ? "null" : o.toString());
                idx++;
            }
            ret = buf.append(']').toString();
        }
        return ret;
    }

    public static Object[] copyInto(Vector vector, Object[] ret) {
        // Copies only as many elements as both sides hold; extra array slots are left as they were
        // and extra vector elements are ignored.
        int size = Math.min(vector.size(), ret.length);
        for (int i = 0; i < size; i++) {
            ret[i] = vector.elementAt(i);
        }
        return ret;
    }

    public static Object[] toArray(Vector vector) {
        return copyInto(vector, new Object[vector.size()]);
    }

    public static Vector toVector(Object[] array) {
        Vector ret = new Vector(array.length);
        for (int i = 0; i < array.length; i++) {
            ret.addElement(array[i]);
        }
        return ret;
    }
}

/*
 * Supplies two comparators that order people by their pinyin token: one for
 * PeopleAdapter.UserUnionContact items and one for map rows that hold the token under the key
 * "pinyin". Both compare the token's strTarget with an English collator at identical strength. A
 * missing token is treated as "#" of type 1. The result is flipped when a type 2 string and a type
 * 1 string share a first character. Each factory call returns a new comparator.
 */
package com.brinotro.xdddev.jia.util;

import com.brinotro.xdddev.jia.ui.adapter.PeopleAdapter;

import java.text.Collator;
import java.util.Map;

public class PinyinSortUtil {

    public static PinYinSortAdvaceFromUnionContact getPinyinSortAdvacedFromUnionContact() {
        return new PinYinSortAdvaceFromUnionContact();
    }

    public static PinYinSortAdvaceFromMap getPinyinSortAdvacedFromMap() {
        return new PinYinSortAdvaceFromMap();
    }


    public static class PinYinSortAdvaceFromUnionContact implements java.util.Comparator<PeopleAdapter.UserUnionContact> {
        /**
         * Returns 0 when either item is null.
         */
        public int compare(PeopleAdapter.UserUnionContact o1, PeopleAdapter.UserUnionContact o2) {
            int result = 0;
            if( o1 == null || o2 == null ) {
                return result;
            }

            HanziToPinyin.TokenTypeString tokStr1 = o1.tokenStr;
            HanziToPinyin.TokenTypeString tokStr2 = o2.tokenStr;

            // A contact without a token sorts as the string "#" with type 1.
            if ( tokStr1 == null ) {
                tokStr1 = new HanziToPinyin.TokenTypeString();
                tokStr1.strTarget = new String("#");
                tokStr1.strType = 1;
            }

            if ( tokStr2 == null ) {
                tokStr2 = new HanziToPinyin.TokenTypeString();
                tokStr2.strTarget = new String("#");
                tokStr2.strType = 1;
            }

            // A new collator is created for every comparison. At IDENTICAL strength, strings that
            // differ only in case or accents still compare unequal. Canonical decomposition makes
            // composed and decomposed forms of the same letter compare equal.
            Collator myCollator = Collator.getInstance(java.util.Locale.ENGLISH);
            myCollator.setStrength(Collator.IDENTICAL);
            myCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);

            String str1 = tokStr1.strTarget;
            String str2 = tokStr2.strTarget;

            result = myCollator.compare(str1, str2);
            // Type 2 and type 1 strings sharing a first character are ordered in reverse
            if( ( ( tokStr1.strType == 2 && tokStr2.strType == 1
                        && result < 0 )
                    || ( tokStr1.strType == 1 &&
                    tokStr2.strType == 2
                    && result > 0 ) )
                    &&  str1.length() > 0 && str2.length() > 0 ) {
                // For example, if str1 is type 2 and str2 is type 1, both start with 'z' and the
                // collator gives a negative value, the result becomes positive and str1 sorts
                // after str2. When the first letters differ, the collator's order stands.
                if ( str1.charAt(0) == str2.charAt(0) ) {
                    result = -result;
                }
            }
            return result;
        }
    }


    public static class PinYinSortAdvaceFromMap implements java.util.Comparator<Map<String, Object>> {
        @SuppressWarnings("unchecked")
        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
            int result = 0;
            if( o1 == null || o2 == null ) {
                return result;
            }

            // The "pinyin" value must be absent or a HanziToPinyin.TokenTypeString; any other type
            // makes the cast throw ClassCastException.
            HanziToPinyin.TokenTypeString tokStr1 = (HanziToPinyin.TokenTypeString)o1.get("pinyin");
            HanziToPinyin.TokenTypeString tokStr2 = (HanziToPinyin.TokenTypeString)o2.get("pinyin");

            if ( tokStr1 == null ) {
                tokStr1 = new HanziToPinyin.TokenTypeString();
                tokStr1.strTarget = new String("#");
                tokStr1.strType = 1;
            }

            if ( tokStr2 == null ) {
                tokStr2 = new HanziToPinyin.TokenTypeString();
                tokStr2.strTarget = new String("#");
                tokStr2.strType = 1;
            }

            Collator myCollator = Collator.getInstance(java.util.Locale.ENGLISH);
            myCollator.setStrength(Collator.IDENTICAL);
            myCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);

            String str1 = tokStr1.strTarget;
            String str2 = tokStr2.strTarget;

            // Uses the same collation and the same first-character reversal as the contact
            // comparator.
            result = myCollator.compare(str1, str2);
            // Type 2 and type 1 strings sharing a first character are ordered in reverse
            if( ( ( tokStr1.strType == 2 && tokStr2.strType == 1
                        && result < 0 )
                    || ( tokStr1.strType == 1 &&
                    tokStr2.strType == 2
                    && result > 0 ) )
                    &&  str1.length() > 0 && str2.length() > 0 ) {
                if ( str1.charAt(0) == str2.charAt(0) ) {
                    result = -result;
                }
            }
            return result;
        }
    }



}

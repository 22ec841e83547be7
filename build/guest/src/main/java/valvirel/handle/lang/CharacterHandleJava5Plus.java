/*
 * Implements the java.lang.Character property and case-mapping queries by sending each lookup to a
 * character-data table chosen by the code point's numeric range. Every public method carries an
 * alias naming a Character method with its JVM descriptor, such as (C)Z for a char argument
 * returning boolean, and its own signature matches that descriptor. Each char overload widens its
 * argument to int and calls the int overload, so all paths meet in the code-point form. Most int
 * overloads forward to the nested PrivilegedAccessor; isDefined, isDigit, isLetter,
 * isLetterOrDigit and isSpaceChar instead derive their answer from getType. No fields exist, so
 * calls need no setup and may come in any order.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.unsafe.IntrinsicImpl;

/**
 * Entry points for the aliases; all members are static.
 */
@Inaccessible
public final class CharacterHandleJava5Plus
{
    /**
     * The code point reaches the dispatcher unchanged, with no range check here, so negative
     * values and values above 0x10FFFF are accepted and routed to the fallback table.
     */
    @IntrinsicImpl(alias = "java/lang/Character.getNumericValue(I)I")
    public static int getNumericValue(int codePoint)
    {
        return PrivilegedAccessor.getNumericValue(codePoint);
    }
    
    /**
     * Widening a char to int zero-extends it into 0..0xFFFF, so calls from this path only ever
     * reach CharacterDataLatin1 or CharacterData00.
     */
    @IntrinsicImpl(alias = "java/lang/Character.getNumericValue(C)I")
    public static int getNumericValue(char ch)
    {
        return getNumericValue((int)ch);
    }
    
    /**
     * The mapped code point comes straight from whichever table the dispatcher picks, as an int.
     */
    @IntrinsicImpl(alias = "java/lang/Character.toLowerCase(I)I")
    public static int toLowerCase(int codePoint)
    {
        return PrivilegedAccessor.toLowerCase(codePoint);
    }
    
    /**
     * The (char) cast keeps the low 16 bits of the int result, which gives the char return type
     * that the (C)C descriptor requires.
     */
    @IntrinsicImpl(alias = "java/lang/Character.toLowerCase(C)C")
    public static char toLowerCase(char ch)
    {
        return (char)toLowerCase((int)ch);
    }
    
    /**
     * Follows the same route as toLowerCase: range dispatch, then the chosen table's toUpperCase.
     */
    @IntrinsicImpl(alias = "java/lang/Character.toUpperCase(I)I")
    public static int toUpperCase(int codePoint)
    {
        return PrivilegedAccessor.toUpperCase(codePoint);
    }
    
    /**
     * Widen, map through the int overload, then narrow back with (char).
     */
    @IntrinsicImpl(alias = "java/lang/Character.toUpperCase(C)C")
    public static char toUpperCase(char ch)
    {
        return (char)toUpperCase((int)ch);
    }
    
    /**
     * Title case is looked up in the same range-selected tables as the other case mappings.
     */
    @IntrinsicImpl(alias = "java/lang/Character.toTitleCase(I)I")
    public static int toTitleCase(int codePoint)
    {
        return PrivilegedAccessor.toTitleCase(codePoint);
    }
    
    /**
     * Same widen, map and narrow sequence as the other char case mappings.
     */
    @IntrinsicImpl(alias = "java/lang/Character.toTitleCase(C)C")
    public static char toTitleCase(char ch)
    {
        return (char)toTitleCase((int)ch);
    }
    
    /**
     * The general category returned here feeds isDefined, isDigit, isLetter, isLetterOrDigit and
     * isSpaceChar, so any change to how categories are looked up changes all five.
     */
    @IntrinsicImpl(alias = "java/lang/Character.getType(I)I")
    public static int getType(int codePoint)
    {
        return PrivilegedAccessor.getType(codePoint);
    }
    
    /**
     * The char form reuses the int lookup after widening.
     */
    @IntrinsicImpl(alias = "java/lang/Character.getType(C)I")
    public static int getType(char ch)
    {
        return getType((int)ch);
    }
    
    /**
     * Returns a byte, as the (I)B descriptor requires; the value comes unchanged from the selected
     * table.
     */
    @IntrinsicImpl(alias = "java/lang/Character.getDirectionality(I)B")
    public static byte getDirectionality(int codePoint)
    {
        return PrivilegedAccessor.getDirectionality(codePoint);
    }
    
    @IntrinsicImpl(alias = "java/lang/Character.getDirectionality(C)B")
    public static byte getDirectionality(char ch)
    {
        return getDirectionality((int)ch);
    }
    
    /**
     * A code point counts as defined when its category is anything but Character.UNASSIGNED, which
     * is 0. A lookup returning 9 gives true, and a lookup returning 0 gives false.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isDefined(I)Z")
    public static boolean isDefined(int codePoint)
    {
        return getType(codePoint) != Character.UNASSIGNED;
    }
    
    @IntrinsicImpl(alias = "java/lang/Character.isDefined(C)Z")
    public static boolean isDefined(char ch)
    {
        return isDefined((int)ch);
    }
    
    /**
     * Only category 9 passes; a code point in LETTER_NUMBER (10) or OTHER_NUMBER (11) gives false
     * here.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isDigit(I)Z")
    public static boolean isDigit(int codePoint)
    {
        return getType(codePoint) == Character.DECIMAL_DIGIT_NUMBER;
    }
    
    @IntrinsicImpl(alias = "java/lang/Character.isDigit(C)Z")
    public static boolean isDigit(char ch)
    {
        return isDigit((int)ch);
    }
    
    /**
     * Answered entirely by the range-selected table, not derived from getType.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isJavaIdentifierPart(I)Z")
    public static boolean isJavaIdentifierPart(int codePoint)
    {
        return PrivilegedAccessor.isJavaIdentifierPart(codePoint);
    }
    
    /**
     * Widened char form of the identifier-part query.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isJavaIdentifierPart(C)Z")
    public static boolean isJavaIdentifierPart(char ch)
    {
        return isJavaIdentifierPart((int)ch);
    }
    
    /**
     * Because >> binds tighter than &, this reads (0x23e >> type) & 1, moving the category's bit
     * down to bit 0. For category 9, 0x23e >> 9 is 1, giving true. For category 0, 0x23e is even,
     * giving false. Categories lie in 0..30, so the shift distance stays within 31.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isLetterOrDigit(I)Z")
    public static boolean isLetterOrDigit(int codePoint)
    {
        // bit mask over the general categories: the letter types 1..5 and DECIMAL_DIGIT_NUMBER
        return (0x23e >> getType(codePoint) & 1) != 0;
    }
    
    /**
     * Widened char form; the same mask applies to the zero-extended value.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isLetterOrDigit(C)Z")
    public static boolean isLetterOrDigit(char ch)
    {
        return isLetterOrDigit((int)ch);
    }
    
    /**
     * Taken from the table rather than from getType, so it does not rely on the LOWERCASE_LETTER
     * bit that the letter masks test.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isLowerCase(I)Z")
    public static boolean isLowerCase(int codePoint)
    {
        return PrivilegedAccessor.isLowerCase(codePoint);
    }
    
    @IntrinsicImpl(alias = "java/lang/Character.isLowerCase(C)Z")
    public static boolean isLowerCase(char ch)
    {
        return isLowerCase((int)ch);
    }
    
    /**
     * isJavaLetter also ends here, so both give the same answer for every char.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isJavaIdentifierStart(I)Z")
    public static boolean isJavaIdentifierStart(int codePoint)
    {
        return PrivilegedAccessor.isJavaIdentifierStart(codePoint);
    }
    
    /**
     * Widened char form of the identifier-start query.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isJavaIdentifierStart(C)Z")
    public static boolean isJavaIdentifierStart(char ch)
    {
        return isJavaIdentifierStart((int)ch);
    }
    
    /**
     * Decided by the range-selected table alone.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isIdentifierIgnorable(I)Z")
    public static boolean isIdentifierIgnorable(int codePoint)
    {
        return PrivilegedAccessor.isIdentifierIgnorable(codePoint);
    }
    
    @IntrinsicImpl(alias = "java/lang/Character.isIdentifierIgnorable(C)Z")
    public static boolean isIdentifierIgnorable(char ch)
    {
        return isIdentifierIgnorable((int)ch);
    }
    
    /**
     * The mask 0x3e is 0x23e without bit 9, so isLetterOrDigit(c) equals isLetter(c) || isDigit(c)
     * for every code point. Category 9 gives 0x3e >> 9 == 0, which is false.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isLetter(I)Z")
    public static boolean isLetter(int codePoint)
    {
        // bit mask over the general categories: the letter types 1..5
        return (0x3e >> getType(codePoint) & 1) != 0;
    }
    
    /**
     * Widened char form of the letter mask test.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isLetter(C)Z")
    public static boolean isLetter(char ch)
    {
        return isLetter((int)ch);
    }
    
    /**
     * 0x7000 has only bits 12, 13 and 14 set. Type 12 gives 0x7000 >> 12 == 7, whose low bit is 1.
     * Type 11 gives 0xE, whose low bit is 0.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isSpaceChar(I)Z")
    public static boolean isSpaceChar(int codePoint)
    {
        // bit mask over the general categories: space, line and paragraph separators
        return (0x7000 >> getType(codePoint) & 1) != 0;
    }
    
    /**
     * Widened char form of the separator mask test.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isSpaceChar(C)Z")
    public static boolean isSpaceChar(char ch)
    {
        return isSpaceChar((int)ch);
    }
    
    /**
     * Table-driven, like the Java identifier queries, not derived from the category masks.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isUnicodeIdentifierPart(I)Z")
    public static boolean isUnicodeIdentifierPart(int codePoint)
    {
        return PrivilegedAccessor.isUnicodeIdentifierPart(codePoint);
    }
    
    @IntrinsicImpl(alias = "java/lang/Character.isUnicodeIdentifierPart(C)Z")
    public static boolean isUnicodeIdentifierPart(char ch)
    {
        return isUnicodeIdentifierPart((int)ch);
    }
    
    /**
     * Decided by the range-selected table alone.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isUnicodeIdentifierStart(I)Z")
    public static boolean isUnicodeIdentifierStart(int codePoint)
    {
        return PrivilegedAccessor.isUnicodeIdentifierStart(codePoint);
    }
    
    @IntrinsicImpl(alias = "java/lang/Character.isUnicodeIdentifierStart(C)Z")
    public static boolean isUnicodeIdentifierStart(char ch)
    {
        return isUnicodeIdentifierStart((int)ch);
    }
    
    /**
     * Table-driven, independent of the UPPERCASE_LETTER bit in the letter masks.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isUpperCase(I)Z")
    public static boolean isUpperCase(int codePoint)
    {
        return PrivilegedAccessor.isUpperCase(codePoint);
    }
    
    @IntrinsicImpl(alias = "java/lang/Character.isUpperCase(C)Z")
    public static boolean isUpperCase(char ch)
    {
        return isUpperCase((int)ch);
    }
    
    /**
     * Does not use isSpaceChar's category mask; the selected table alone decides.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isWhitespace(I)Z")
    public static boolean isWhitespace(int codePoint)
    {
        return PrivilegedAccessor.isWhitespace(codePoint);
    }
    
    @IntrinsicImpl(alias = "java/lang/Character.isWhitespace(C)Z")
    public static boolean isWhitespace(char ch)
    {
        return isWhitespace((int)ch);
    }
    
    /**
     * Answered by the table for the code point's range.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isMirrored(I)Z")
    public static boolean isMirrored(int codePoint)
    {
        return PrivilegedAccessor.isMirrored(codePoint);
    }
    
    @IntrinsicImpl(alias = "java/lang/Character.isMirrored(C)Z")
    public static boolean isMirrored(char ch)
    {
        return isMirrored((int)ch);
    }
    
    /**
     * Has only a (C)Z alias with no int overload. The call resolves to the char overload of
     * isJavaIdentifierStart, which widens.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isJavaLetter(C)Z")
    public static boolean isJavaLetter(char ch)
    {
        return isJavaIdentifierStart(ch);
    }

    /**
     * Resolves to the char overload of isJavaIdentifierPart, so it matches that query for every
     * char.
     */
    @IntrinsicImpl(alias = "java/lang/Character.isJavaLetterOrDigit(C)Z")
    public static boolean isJavaLetterOrDigit(char ch)
    {
        return isJavaIdentifierPart(ch);
    }

    /**
     * No radix check happens in this class; code point and radix both reach the selected table's
     * digit unchanged.
     */
    @IntrinsicImpl(alias = "java/lang/Character.digit(II)I")
    public static int digit(int codePoint, int radix)
    {
        return PrivilegedAccessor.digit(codePoint, radix);
    }
    
    /**
     * Only the char is widened; the radix passes through as given.
     */
    @IntrinsicImpl(alias = "java/lang/Character.digit(CI)I")
    public static int digit(char ch, int radix)
    {
        return digit((int)ch, radix);
    }
    
    /**
     * Each method here runs the same two-step range test and calls the like-named method on one of
     * seven tables. Adding or moving a table therefore means editing every method alike. The
     * methods are private but reachable from the enclosing class, as Java allows for nested
     * members.
     */
    @Inaccessible
    private static final class PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor
    {
        /**
         * The Latin1 test must come first, because code points 0..0xFF also have codePoint >>> 16
         * == 0 and would otherwise fall to CharacterData00. For example, 0x41 >>> 8 is 0, which
         * selects CharacterDataLatin1. For 0x3B1, >>> 8 gives 3 and >>> 16 gives 0, which selects
         * CharacterData00.
         */
        private static int getNumericValue(int codePoint)
        {
            if(codePoint >>> 8 == 0)
            {
                return CharacterDataLatin1.getNumericValue(codePoint);
            }
            // The switch key is the plane number: 0x1F600 >>> 16 is 1, 0xE0001 gives 14, 0xF0000
            // gives 15 and 0x10FFFF gives 16.
            switch(codePoint >>> 16)
            {
                case 0:
                    return CharacterData00.getNumericValue(codePoint);
                case 1:
                    return CharacterData01.getNumericValue(codePoint);
                case 2:
                    return CharacterData02.getNumericValue(codePoint);
                case 14:
                    return CharacterData0E.getNumericValue(codePoint);
                // Planes 15 and 16 share one table by falling through.
                case 15:
                case 16:
                    return CharacterDataPrivateUse.getNumericValue(codePoint);
                // Everything else lands here. That covers planes 3 to 13, values of 0x110000 and
                // above (key 17 or more), and negative ints. Because >>> shifts in zeros, -1 gives
                // key 0xFFFF here and fails the earlier Latin1 test.
                default:
                    return CharacterDataUndefined.getNumericValue(codePoint);
            }
        }
        
        /**
         * Same routing as getNumericValue; the mapped value comes back from the chosen table
         * without clamping.
         */
        private static int toLowerCase(int codePoint)
        {
            if(codePoint >>> 8 == 0)
            {
                return CharacterDataLatin1.toLowerCase(codePoint);
            }
            switch(codePoint >>> 16)
            {
                case 0:
                    return CharacterData00.toLowerCase(codePoint);
                case 1:
                    return CharacterData01.toLowerCase(codePoint);
                case 2:
                    return CharacterData02.toLowerCase(codePoint);
                case 14:
                    return CharacterData0E.toLowerCase(codePoint);
                case 15:
                case 16:
                    return CharacterDataPrivateUse.toLowerCase(codePoint);
                default:
                    return CharacterDataUndefined.toLowerCase(codePoint);
            }
        }
        
        /**
         * Upper-case mapping uses the identical range split.
         */
        private static int toUpperCase(int codePoint)
        {
            if(codePoint >>> 8 == 0)
            {
                return CharacterDataLatin1.toUpperCase(codePoint);
            }
            switch(codePoint >>> 16)
            {
                case 0:
                    return CharacterData00.toUpperCase(codePoint);
                case 1:
                    return CharacterData01.toUpperCase(codePoint);
                case 2:
                    return CharacterData02.toUpperCase(codePoint);
                case 14:
                    return CharacterData0E.toUpperCase(codePoint);
                case 15:
                case 16:
                    return CharacterDataPrivateUse.toUpperCase(codePoint);
                default:
                    return CharacterDataUndefined.toUpperCase(codePoint);
            }
        }
        
        /**
         * Title-case mapping uses the identical range split.
         */
        private static int toTitleCase(int codePoint)
        {
            if(codePoint >>> 8 == 0)
            {
                return CharacterDataLatin1.toTitleCase(codePoint);
            }
            switch(codePoint >>> 16)
            {
                case 0:
                    return CharacterData00.toTitleCase(codePoint);
                case 1:
                    return CharacterData01.toTitleCase(codePoint);
                case 2:
                    return CharacterData02.toTitleCase(codePoint);
                case 14:
                    return CharacterData0E.toTitleCase(codePoint);
                case 15:
                case 16:
                    return CharacterDataPrivateUse.toTitleCase(codePoint);
                default:
                    return CharacterDataUndefined.toTitleCase(codePoint);
            }
        }
        
        /**
         * The outer masks shift by the category this returns. Java takes an int shift distance
         * modulo 32, so only results up to 31 keep their meaning there.
         */
        private static int getType(int codePoint)
        {
            if(codePoint >>> 8 == 0)
            {
                return CharacterDataLatin1.getType(codePoint);
            }
            switch(codePoint >>> 16)
            {
                case 0:
                    return CharacterData00.getType(codePoint);
                case 1:
                    return CharacterData01.getType(codePoint);
                case 2:
                    return CharacterData02.getType(codePoint);
                case 14:
                    return CharacterData0E.getType(codePoint);
                case 15:
                case 16:
                    return CharacterDataPrivateUse.getType(codePoint);
                default:
                    return CharacterDataUndefined.getType(codePoint);
            }
        }
        
        /**
         * Directionality uses the identical range split, returning the table's byte unchanged.
         */
        private static byte getDirectionality(int codePoint)
        {
            if(codePoint >>> 8 == 0)
            {
                return CharacterDataLatin1.getDirectionality(codePoint);
            }
            switch(codePoint >>> 16)
            {
                case 0:
                    return CharacterData00.getDirectionality(codePoint);
                case 1:
                    return CharacterData01.getDirectionality(codePoint);
                case 2:
                    return CharacterData02.getDirectionality(codePoint);
                case 14:
                    return CharacterData0E.getDirectionality(codePoint);
                case 15:
                case 16:
                    return CharacterDataPrivateUse.getDirectionality(codePoint);
                default:
                    return CharacterDataUndefined.getDirectionality(codePoint);
            }
        }
        
        /**
         * Same range routing as the other queries; negative and out-of-range values reach
         * CharacterDataUndefined.
         */
        private static boolean isJavaIdentifierPart(int codePoint)
        {
            if(codePoint >>> 8 == 0)
            {
                return CharacterDataLatin1.isJavaIdentifierPart(codePoint);
            }
            switch(codePoint >>> 16)
            {
                case 0:
                    return CharacterData00.isJavaIdentifierPart(codePoint);
                case 1:
                    return CharacterData01.isJavaIdentifierPart(codePoint);
                case 2:
                    return CharacterData02.isJavaIdentifierPart(codePoint);
                case 14:
                    return CharacterData0E.isJavaIdentifierPart(codePoint);
                case 15:
                case 16:
                    return CharacterDataPrivateUse.isJavaIdentifierPart(codePoint);
                default:
                    return CharacterDataUndefined.isJavaIdentifierPart(codePoint);
            }
        }
        
        /**
         * Lower-case test, routed by the same Latin1-first, then plane, order.
         */
        private static boolean isLowerCase(int codePoint)
        {
            if(codePoint >>> 8 == 0)
            {
                return CharacterDataLatin1.isLowerCase(codePoint);
            }
            switch(codePoint >>> 16)
            {
                case 0:
                    return CharacterData00.isLowerCase(codePoint);
                case 1:
                    return CharacterData01.isLowerCase(codePoint);
                case 2:
                    return CharacterData02.isLowerCase(codePoint);
                case 14:
                    return CharacterData0E.isLowerCase(codePoint);
                case 15:
                case 16:
                    return CharacterDataPrivateUse.isLowerCase(codePoint);
                default:
                    return CharacterDataUndefined.isLowerCase(codePoint);
            }
        }
        
        /**
         * isJavaLetter in the outer class also ends up here after widening.
         */
        private static boolean isJavaIdentifierStart(int codePoint)
        {
            if(codePoint >>> 8 == 0)
            {
                return CharacterDataLatin1.isJavaIdentifierStart(codePoint);
            }
            switch(codePoint >>> 16)
            {
                case 0:
                    return CharacterData00.isJavaIdentifierStart(codePoint);
                case 1:
                    return CharacterData01.isJavaIdentifierStart(codePoint);
                case 2:
                    return CharacterData02.isJavaIdentifierStart(codePoint);
                case 14:
                    return CharacterData0E.isJavaIdentifierStart(codePoint);
                case 15:
                case 16:
                    return CharacterDataPrivateUse.isJavaIdentifierStart(codePoint);
                default:
                    return CharacterDataUndefined.isJavaIdentifierStart(codePoint);
            }
        }
        
        /**
         * Same routing; planes 15 and 16 both use CharacterDataPrivateUse.
         */
        private static boolean isIdentifierIgnorable(int codePoint)
        {
            if(codePoint >>> 8 == 0)
            {
                return CharacterDataLatin1.isIdentifierIgnorable(codePoint);
            }
            switch(codePoint >>> 16)
            {
                case 0:
                    return CharacterData00.isIdentifierIgnorable(codePoint);
                case 1:
                    return CharacterData01.isIdentifierIgnorable(codePoint);
                case 2:
                    return CharacterData02.isIdentifierIgnorable(codePoint);
                case 14:
                    return CharacterData0E.isIdentifierIgnorable(codePoint);
                case 15:
                case 16:
                    return CharacterDataPrivateUse.isIdentifierIgnorable(codePoint);
                default:
                    return CharacterDataUndefined.isIdentifierIgnorable(codePoint);
            }
        }
        
        /**
         * Unicode identifier-part test, routed like the others.
         */
        private static boolean isUnicodeIdentifierPart(int codePoint)
        {
            if(codePoint >>> 8 == 0)
            {
                return CharacterDataLatin1.isUnicodeIdentifierPart(codePoint);
            }
            switch(codePoint >>> 16)
            {
                case 0:
                    return CharacterData00.isUnicodeIdentifierPart(codePoint);
                case 1:
                    return CharacterData01.isUnicodeIdentifierPart(codePoint);
                case 2:
                    return CharacterData02.isUnicodeIdentifierPart(codePoint);
                case 14:
                    return CharacterData0E.isUnicodeIdentifierPart(codePoint);
                case 15:
                case 16:
                    return CharacterDataPrivateUse.isUnicodeIdentifierPart(codePoint);
                default:
                    return CharacterDataUndefined.isUnicodeIdentifierPart(codePoint);
            }
        }
        
        /**
         * Unicode identifier-start test, routed like the others.
         */
        private static boolean isUnicodeIdentifierStart(int codePoint)
        {
            if(codePoint >>> 8 == 0)
            {
                return CharacterDataLatin1.isUnicodeIdentifierStart(codePoint);
            }
            switch(codePoint >>> 16)
            {
                case 0:
                    return CharacterData00.isUnicodeIdentifierStart(codePoint);
                case 1:
                    return CharacterData01.isUnicodeIdentifierStart(codePoint);
                case 2:
                    return CharacterData02.isUnicodeIdentifierStart(codePoint);
                case 14:
                    return CharacterData0E.isUnicodeIdentifierStart(codePoint);
                case 15:
                case 16:
                    return CharacterDataPrivateUse.isUnicodeIdentifierStart(codePoint);
                default:
                    return CharacterDataUndefined.isUnicodeIdentifierStart(codePoint);
            }
        }
        
        /**
         * Upper-case test uses the identical dispatch.
         */
        private static boolean isUpperCase(int codePoint)
        {
            if(codePoint >>> 8 == 0)
            {
                return CharacterDataLatin1.isUpperCase(codePoint);
            }
            switch(codePoint >>> 16)
            {
                case 0:
                    return CharacterData00.isUpperCase(codePoint);
                case 1:
                    return CharacterData01.isUpperCase(codePoint);
                case 2:
                    return CharacterData02.isUpperCase(codePoint);
                case 14:
                    return CharacterData0E.isUpperCase(codePoint);
                case 15:
                case 16:
                    return CharacterDataPrivateUse.isUpperCase(codePoint);
                default:
                    return CharacterDataUndefined.isUpperCase(codePoint);
            }
        }
        
        /**
         * Whitespace test uses the identical dispatch.
         */
        private static boolean isWhitespace(int codePoint)
        {
            if(codePoint >>> 8 == 0)
            {
                return CharacterDataLatin1.isWhitespace(codePoint);
            }
            switch(codePoint >>> 16)
            {
                case 0:
                    return CharacterData00.isWhitespace(codePoint);
                case 1:
                    return CharacterData01.isWhitespace(codePoint);
                case 2:
                    return CharacterData02.isWhitespace(codePoint);
                case 14:
                    return CharacterData0E.isWhitespace(codePoint);
                case 15:
                case 16:
                    return CharacterDataPrivateUse.isWhitespace(codePoint);
                default:
                    return CharacterDataUndefined.isWhitespace(codePoint);
            }
        }
        
        /**
         * Mirrored test uses the identical dispatch.
         */
        private static boolean isMirrored(int codePoint)
        {
            if(codePoint >>> 8 == 0)
            {
                return CharacterDataLatin1.isMirrored(codePoint);
            }
            switch(codePoint >>> 16)
            {
                case 0:
                    return CharacterData00.isMirrored(codePoint);
                case 1:
                    return CharacterData01.isMirrored(codePoint);
                case 2:
                    return CharacterData02.isMirrored(codePoint);
                case 14:
                    return CharacterData0E.isMirrored(codePoint);
                case 15:
                case 16:
                    return CharacterDataPrivateUse.isMirrored(codePoint);
                default:
                    return CharacterDataUndefined.isMirrored(codePoint);
            }
        }
        
        /**
         * The only two-argument dispatcher: the radix plays no part in choosing the table and is
         * passed along unchanged.
         */
        private static int digit(int codePoint, int radix)
        {
            if(codePoint >>> 8 == 0)
            {
                return CharacterDataLatin1.digit(codePoint, radix);
            }
            switch(codePoint >>> 16)
            {
                case 0:
                    return CharacterData00.digit(codePoint, radix);
                case 1:
                    return CharacterData01.digit(codePoint, radix);
                case 2:
                    return CharacterData02.digit(codePoint, radix);
                case 14:
                    return CharacterData0E.digit(codePoint, radix);
                case 15:
                case 16:
                    return CharacterDataPrivateUse.digit(codePoint, radix);
                default:
                    return CharacterDataUndefined.digit(codePoint, radix);
            }
        }
    }
}

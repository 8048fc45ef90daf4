/*
 * Splits a character stream into tokens. getNextToken marks where each token starts and first
 * matches fixed spellings (letter words and operators) through a chain of per-character levels,
 * jjMoveStringLiteralDfa0_0 to Dfa11_0. It then always runs a table-driven NFA, jjMoveNfa_0, for
 * numbers, names, quoted text and comments, and keeps whichever of the two matches is longer.
 * Kinds whose bit is set in jjtoToken are returned as Token objects built by jjFillToken;
 * whitespace and comment kinds are dropped and the loop starts the next token. All progress lives
 * in shared instance fields (curChar, jjmatchedKind, jjmatchedPos, the NFA state arrays), which
 * every step overwrites, so one instance scans one stream, one call at a time. ReInit swaps in a
 * new stream and resets that state, and lexical state 0 is the only one accepted.
 */
package unity.parser;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Token kinds are plain ints that index jjstrLiteralImages and the jjtoToken bit table. The match
 * state is held in fields rather than locals, so calls on one instance have to run one after
 * another and never from two threads at once.
 */
class uqlTokenManager implements uqlConstants
{
  public  PrintStream debugStream = System.out;
  public  void setDebugStream(PrintStream ds) { debugStream = ds; }
private final int jjStopAtPos(int pos, int kind)
{
   jjmatchedKind = kind;
   jjmatchedPos = pos;
   return pos + 1;
}
/**
 * First fixed-spelling level; it runs on the token's first character, which BeginToken has already
 * put in curChar. A one-character operator records its kind at position 0 and still hands over to
 * the NFA, so a longer number, name or comment can win. A character that may begin a longer
 * literal passes two candidate masks to the next level: bit k of the first mask stands for kind k,
 * and bit k of the second stands for kind 64 + k. Any other character goes straight to the NFA
 * from start state 5.
 */
private final int jjMoveStringLiteralDfa0_0()
{
   switch(curChar)
   {
      // Tab, line feed, carriage return and space get kinds 2, 3, 4 and 1. getNextToken later
      // discards them because their jjtoToken bits are clear.
      case 9:
         jjmatchedKind = 2;
         return jjMoveNfa_0(5, 0);
      case 10:
         jjmatchedKind = 3;
         return jjMoveNfa_0(5, 0);
      case 13:
         jjmatchedKind = 4;
         return jjMoveNfa_0(5, 0);
      case 32:
         jjmatchedKind = 1;
         return jjMoveNfa_0(5, 0);
      // '!' alone records no kind. It only keeps bit 42 of the second mask, which becomes kind 106
      // if '=' follows. State 5 of the NFA has no move on '!', so a '!' without '=' matches
      // nothing and getNextToken throws TokenMgrError.
      case 33:
         return jjMoveStringLiteralDfa1_0(0L, 4398046511104L);
      case 35:
         return jjMoveStringLiteralDfa1_0(140737488355328L, 0L);
      case 37:
         jjmatchedKind = 101;
         return jjMoveNfa_0(5, 0);
      case 38:
         jjmatchedKind = 98;
         return jjMoveNfa_0(5, 0);
      case 40:
         jjmatchedKind = 40;
         return jjMoveNfa_0(5, 0);
      case 41:
         jjmatchedKind = 41;
         return jjMoveNfa_0(5, 0);
      case 42:
         jjmatchedKind = 93;
         return jjMoveNfa_0(5, 0);
      case 43:
         jjmatchedKind = 94;
         return jjMoveNfa_0(5, 0);
      case 44:
         jjmatchedKind = 91;
         return jjMoveNfa_0(5, 0);
      case 45:
         jjmatchedKind = 95;
         return jjMoveNfa_0(5, 0);
      case 47:
         jjmatchedKind = 100;
         return jjMoveNfa_0(5, 0);
      case 59:
         jjmatchedKind = 88;
         return jjMoveNfa_0(5, 0);
      // '<' alone is kind 105, but the mask 9895604649984 (bits 40 and 43 of the second word)
      // keeps two longer candidates alive. The next level turns them into kind 104 on '=' or kind
      // 107 on '>'.
      case 60:
         jjmatchedKind = 105;
         return jjMoveStringLiteralDfa1_0(0L, 9895604649984L);
      case 61:
         jjmatchedKind = 92;
         return jjMoveNfa_0(5, 0);
      // '>' alone is kind 102. Bit 39 of the second mask lets a following '=' upgrade the match to
      // kind 103 at position 1.
      case 62:
         jjmatchedKind = 102;
         return jjMoveStringLiteralDfa1_0(0L, 549755813888L);
      case 63:
         jjmatchedKind = 108;
         return jjMoveNfa_0(5, 0);
      // Letters start only multi-character literals, so no kind is recorded here. If no candidate
      // completes, the NFA still matches the letters as a name. Lower-case letters have their own
      // labels further down, so both forms of a letter are accepted.
      case 65:
         return jjMoveStringLiteralDfa1_0(52619640832L, 0L);
      case 66:
         return jjMoveStringLiteralDfa1_0(4611686018427387904L, 0L);
      case 67:
         return jjMoveStringLiteralDfa1_0(4503599627370496L, 2L);
      case 68:
         return jjMoveStringLiteralDfa1_0(70437497241600L, 4L);
      case 69:
         return jjMoveStringLiteralDfa1_0(3458764513971535872L, 64L);
      case 70:
         return jjMoveStringLiteralDfa1_0(36063981391118336L, 256L);
      case 72:
         return jjMoveStringLiteralDfa1_0(137438953472L, 0L);
      case 73:
         return jjMoveStringLiteralDfa1_0(-9223086163293633024L, 33L);
      case 74:
         return jjMoveStringLiteralDfa1_0(2251799813685248L, 0L);
      case 76:
         return jjMoveStringLiteralDfa1_0(81065343048482816L, 0L);
      case 77:
         return jjMoveStringLiteralDfa1_0(268435456L, 0L);
      case 78:
         return jjMoveStringLiteralDfa1_0(1134700294832128L, 0L);
      case 79:
         return jjMoveStringLiteralDfa1_0(144678415054667776L, 4096L);
      case 80:
         return jjMoveStringLiteralDfa1_0(0L, 8320L);
      case 82:
         return jjMoveStringLiteralDfa1_0(18014398509481984L, 0L);
      case 83:
         return jjMoveStringLiteralDfa1_0(8405248L, 0L);
      case 84:
         return jjMoveStringLiteralDfa1_0(576478344489467904L, 33571344L);
      case 85:
         return jjMoveStringLiteralDfa1_0(67115008L, 3072L);
      case 86:
         return jjMoveStringLiteralDfa1_0(8192L, 8L);
      case 87:
         return jjMoveStringLiteralDfa1_0(288230376151842816L, 0L);
      case 88:
         return jjMoveStringLiteralDfa1_0(8589934592L, 0L);
      case 94:
         jjmatchedKind = 97;
         return jjMoveNfa_0(5, 0);
      case 97:
         return jjMoveStringLiteralDfa1_0(52619640832L, 0L);
      case 98:
         return jjMoveStringLiteralDfa1_0(4611686018427387904L, 0L);
      case 99:
         return jjMoveStringLiteralDfa1_0(4503599627370496L, 2L);
      case 100:
         return jjMoveStringLiteralDfa1_0(70437497241600L, 4L);
      case 101:
         return jjMoveStringLiteralDfa1_0(3458764513971535872L, 64L);
      case 102:
         return jjMoveStringLiteralDfa1_0(36063981391118336L, 256L);
      case 104:
         return jjMoveStringLiteralDfa1_0(137438953472L, 0L);
      case 105:
         return jjMoveStringLiteralDfa1_0(-9223086163293633024L, 33L);
      case 106:
         return jjMoveStringLiteralDfa1_0(2251799813685248L, 0L);
      case 108:
         return jjMoveStringLiteralDfa1_0(81065343048482816L, 0L);
      case 109:
         return jjMoveStringLiteralDfa1_0(268435456L, 0L);
      case 110:
         return jjMoveStringLiteralDfa1_0(1134700294832128L, 0L);
      case 111:
         return jjMoveStringLiteralDfa1_0(144678415054667776L, 4096L);
      case 112:
         return jjMoveStringLiteralDfa1_0(0L, 8320L);
      case 114:
         return jjMoveStringLiteralDfa1_0(18014398509481984L, 0L);
      case 115:
         return jjMoveStringLiteralDfa1_0(8405248L, 0L);
      case 116:
         return jjMoveStringLiteralDfa1_0(576478344489467904L, 67125776L);
      case 117:
         return jjMoveStringLiteralDfa1_0(67115008L, 3072L);
      case 118:
         return jjMoveStringLiteralDfa1_0(8192L, 8L);
      case 119:
         return jjMoveStringLiteralDfa1_0(288230376151842816L, 0L);
      case 120:
         return jjMoveStringLiteralDfa1_0(8589934592L, 0L);
      // '|' alone is kind 99. Bit 32 of the second mask lets a second '|' turn it into kind 96.
      // The first '|' is the only character here that passes that bit.
      case 124:
         jjmatchedKind = 99;
         return jjMoveStringLiteralDfa1_0(0L, 4294967296L);
      // No literal begins with this character, so the NFA alone decides. jjmatchedKind still holds
      // the 0x7fffffff "nothing yet" value that getNextToken set.
      default :
         return jjMoveNfa_0(5, 0);
   }
}
/**
 * Second level: reads the next character and either records a two-character literal at position 1
 * or passes narrowed masks on to Dfa2. Unlike the deeper levels it does not intersect masks first,
 * because Dfa0 already passed only the candidates that fit the first character.
 */
private final int jjMoveStringLiteralDfa1_0(long active0, long active1)
{
   // A failed read ends literal matching. The NFA then rewinds to the token start, so the position
   // passed is the index of the last character already read, here 0.
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(5, 0);
   }
   switch(curChar)
   {
      // Worked case for "<=": Dfa0 passed active1 = 9895604649984, which contains 0x10000000000,
      // so kind 104 is recorded at position 1. The else-if chain records at most one kind here,
      // and the break then sends control to the NFA.
      case 61:
         if ((active1 & 0x8000000000L) != 0L)
         {
            jjmatchedKind = 103;
            jjmatchedPos = 1;
         }
         else if ((active1 & 0x10000000000L) != 0L)
         {
            jjmatchedKind = 104;
            jjmatchedPos = 1;
         }
         else if ((active1 & 0x40000000000L) != 0L)
         {
            jjmatchedKind = 106;
            jjmatchedPos = 1;
         }
         break;
      case 62:
         if ((active1 & 0x80000000000L) != 0L)
         {
            jjmatchedKind = 107;
            jjmatchedPos = 1;
         }
         break;
      case 65:
         return jjMoveStringLiteralDfa2_0(active0, 5664821345263616L, active1, 8208L);
      case 69:
         return jjMoveStringLiteralDfa2_0(active0, 4620763655145832704L, active1, 0L);
      // Recording kind 64 at position 1 does not end the scan: the return still passes a candidate
      // on to the next level. If that longer literal completes later, it overwrites jjmatchedKind
      // and jjmatchedPos, so the longest literal wins.
      case 70:
         if ((active1 & 0x1L) != 0L)
         {
            jjmatchedKind = 64;
            jjmatchedPos = 1;
         }
         return jjMoveStringLiteralDfa2_0(active0, 144115188075855872L, active1, 0L);
      case 72:
         return jjMoveStringLiteralDfa2_0(active0, 864691128455266304L, active1, 0L);
      case 73:
         return jjMoveStringLiteralDfa2_0(active0, 90072542605213696L, active1, 8L);
      case 76:
         return jjMoveStringLiteralDfa2_0(active0, 1152921504608944128L, active1, 128L);
      case 78:
         if ((active0 & 0x100000L) != 0L)
         {
            jjmatchedKind = 20;
            jjmatchedPos = 1;
         }
         else if ((active0 & 0x4000000000L) != 0L)
         {
            jjmatchedKind = 38;
            jjmatchedPos = 1;
         }
         return jjMoveStringLiteralDfa2_0(active0, -6917106813494098432L, active1, 2080L);
      case 79:
         if ((active1 & 0x2000000L) != 0L)
         {
            jjmatchedKind = 89;
            jjmatchedPos = 1;
         }
         return jjMoveStringLiteralDfa2_0(active0, 2251812706975744L, active1, 16640L);
      case 80:
         return jjMoveStringLiteralDfa2_0(active0, 6144L, active1, 0L);
      case 82:
         if ((active0 & 0x80000000L) != 0L)
         {
            jjmatchedKind = 31;
            jjmatchedPos = 1;
         }
         return jjMoveStringLiteralDfa2_0(active0, 17592186109952L, active1, 518L);
      case 83:
         if ((active0 & 0x400000000L) != 0L)
         {
            jjmatchedKind = 34;
            jjmatchedPos = 1;
         }
         else if ((active0 & 0x40000000000L) != 0L)
         {
            jjmatchedKind = 42;
            jjmatchedPos = 1;
         }
         return jjMoveStringLiteralDfa2_0(active0, 34359738368L, active1, 1024L);
      case 85:
         return jjMoveStringLiteralDfa2_0(active0, 36600543065407488L, active1, 0L);
      case 86:
         return jjMoveStringLiteralDfa2_0(active0, 0L, active1, 4096L);
      case 88:
         return jjMoveStringLiteralDfa2_0(active0, 150994944L, active1, 64L);
      case 97:
         return jjMoveStringLiteralDfa2_0(active0, 5664821345263616L, active1, 8208L);
      case 101:
         return jjMoveStringLiteralDfa2_0(active0, 4620763655145832704L, active1, 0L);
      case 102:
         if ((active1 & 0x1L) != 0L)
         {
            jjmatchedKind = 64;
            jjmatchedPos = 1;
         }
         return jjMoveStringLiteralDfa2_0(active0, 144115188075855872L, active1, 0L);
      case 104:
         return jjMoveStringLiteralDfa2_0(active0, 864691128455266304L, active1, 0L);
      case 105:
         return jjMoveStringLiteralDfa2_0(active0, 90072542605213696L, active1, 8L);
      case 108:
         return jjMoveStringLiteralDfa2_0(active0, 1152921504608944128L, active1, 128L);
      case 110:
         if ((active0 & 0x100000L) != 0L)
         {
            jjmatchedKind = 20;
            jjmatchedPos = 1;
         }
         else if ((active0 & 0x4000000000L) != 0L)
         {
            jjmatchedKind = 38;
            jjmatchedPos = 1;
         }
         return jjMoveStringLiteralDfa2_0(active0, -6917106813494098432L, active1, 2080L);
      case 111:
         if ((active1 & 0x4000000L) != 0L)
         {
            jjmatchedKind = 90;
            jjmatchedPos = 1;
         }
         return jjMoveStringLiteralDfa2_0(active0, 2251812706975744L, active1, 16640L);
      case 112:
         return jjMoveStringLiteralDfa2_0(active0, 6144L, active1, 0L);
      case 114:
         if ((active0 & 0x80000000L) != 0L)
         {
            jjmatchedKind = 31;
            jjmatchedPos = 1;
         }
         return jjMoveStringLiteralDfa2_0(active0, 17592186109952L, active1, 518L);
      case 115:
         if ((active0 & 0x400000000L) != 0L)
         {
            jjmatchedKind = 34;
            jjmatchedPos = 1;
         }
         else if ((active0 & 0x40000000000L) != 0L)
         {
            jjmatchedKind = 42;
            jjmatchedPos = 1;
         }
         return jjMoveStringLiteralDfa2_0(active0, 34359738368L, active1, 1024L);
      case 117:
         return jjMoveStringLiteralDfa2_0(active0, 36600543065407488L, active1, 0L);
      case 118:
         return jjMoveStringLiteralDfa2_0(active0, 0L, active1, 4096L);
      case 120:
         return jjMoveStringLiteralDfa2_0(active0, 150994944L, active1, 64L);
      // Only a first '|' passes bit 32 of active1, so this records kind 96 only for two '|' in a
      // row. A '|' after any other character falls through with nothing new recorded.
      case 124:
         if ((active1 & 0x100000000L) != 0L)
         {
            jjmatchedKind = 96;
            jjmatchedPos = 1;
         }
         break;
      default :
         break;
   }
   // Reached when the second character extends no literal, or only completes one. The NFA now runs
   // with curPos 1, meaning two characters have been read.
   return jjMoveNfa_0(5, 1);
}
/**
 * Third level, with the same pattern every deeper level follows. old0/old1 are the candidates that
 * survived the earlier characters; active0/active1 are the kinds whose spelling has the just-read
 * character at this place. The &= keeps only kinds that fit every character read so far.
 */
private final int jjMoveStringLiteralDfa2_0(long old0, long active0, long old1, long active1)
{
   // An empty intersection means no literal can grow any longer, so no more input is read. The NFA
   // gets the position of the last character already consumed, here 1.
   if (((active0 &= old0) | (active1 &= old1)) == 0L)
      return jjMoveNfa_0(5, 1);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(5, 1);
   }
   switch(curChar)
   {
      case 65:
         return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 640L);
      case 66:
         return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 16L);
      // A kind recorded here at position 2 means a three-character literal is complete. The return
      // below still tries longer candidates, which replace it only if one of them also completes.
      case 67:
         if ((active0 & 0x800000000L) != 0L)
         {
            jjmatchedKind = 35;
            jjmatchedPos = 2;
         }
         return jjMoveStringLiteralDfa3_0(active0, 134217728L, active1, 0L);
      case 68:
         if ((active0 & 0x40000000L) != 0L)
         {
            jjmatchedKind = 30;
            jjmatchedPos = 2;
         }
         else if ((active0 & 0x2000000000000000L) != 0L)
         {
            jjmatchedKind = 61;
            jjmatchedPos = 2;
         }
         return jjMoveStringLiteralDfa3_0(active0, 2048L, active1, 32L);
      case 69:
         return jjMoveStringLiteralDfa3_0(active0, 864691128455266304L, active1, 4106L);
      case 70:
         return jjMoveStringLiteralDfa3_0(active0, 153192756074774528L, active1, 0L);
      case 71:
         return jjMoveStringLiteralDfa3_0(active0, 18014398509481984L, active1, 0L);
      case 73:
         return jjMoveStringLiteralDfa3_0(active0, 2251799897571328L, active1, 3072L);
      case 75:
         return jjMoveStringLiteralDfa3_0(active0, 549755813888L, active1, 0L);
      case 76:
         if ((active0 & 0x200000L) != 0L)
         {
            jjmatchedKind = 21;
            jjmatchedPos = 2;
         }
         return jjMoveStringLiteralDfa3_0(active0, 36072777484116224L, active1, 0L);
      case 77:
         return jjMoveStringLiteralDfa3_0(active0, 72057594046316544L, active1, 0L);
      case 78:
         return jjMoveStringLiteralDfa3_0(active0, 281475245146112L, active1, 0L);
      case 79:
         return jjMoveStringLiteralDfa3_0(active0, 65536L, active1, 4L);
      case 80:
         if ((active0 & 0x800000000000L) != 0L)
         {
            jjmatchedKind = 47;
            jjmatchedPos = 2;
         }
         else if ((active1 & 0x4000L) != 0L)
         {
            jjmatchedKind = 78;
            jjmatchedPos = 2;
         }
         return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 64L);
      case 82:
         if ((active0 & 0x200000000L) != 0L)
         {
            jjmatchedKind = 33;
            jjmatchedPos = 2;
         }
         else if ((active1 & 0x100L) != 0L)
         {
            jjmatchedKind = 72;
            jjmatchedPos = 2;
         }
         return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 8192L);
      case 83:
         return jjMoveStringLiteralDfa3_0(active0, 1157425172987253248L, active1, 0L);
      case 84:
         if ((active0 & 0x4000L) != 0L)
         {
            jjmatchedKind = 14;
            jjmatchedPos = 2;
         }
         else if ((active0 & 0x100000000L) != 0L)
         {
            jjmatchedKind = 32;
            jjmatchedPos = 2;
         }
         return jjMoveStringLiteralDfa3_0(active0, -4609997168030252032L, active1, 0L);
      case 85:
         return jjMoveStringLiteralDfa3_0(active0, 17592186044416L, active1, 0L);
      case 86:
         return jjMoveStringLiteralDfa3_0(active0, 137438953472L, active1, 0L);
      // This letter ends a candidate but continues none, so the break sends control to the NFA at
      // position 2 with the three-character literal recorded.
      case 89:
         if ((active0 & 0x400000L) != 0L)
         {
            jjmatchedKind = 22;
            jjmatchedPos = 2;
         }
         break;
      case 97:
         return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 640L);
      case 98:
         return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 16L);
      case 99:
         if ((active0 & 0x800000000L) != 0L)
         {
            jjmatchedKind = 35;
            jjmatchedPos = 2;
         }
         return jjMoveStringLiteralDfa3_0(active0, 134217728L, active1, 0L);
      case 100:
         if ((active0 & 0x40000000L) != 0L)
         {
            jjmatchedKind = 30;
            jjmatchedPos = 2;
         }
         else if ((active0 & 0x2000000000000000L) != 0L)
         {
            jjmatchedKind = 61;
            jjmatchedPos = 2;
         }
         return jjMoveStringLiteralDfa3_0(active0, 2048L, active1, 32L);
      case 101:
         return jjMoveStringLiteralDfa3_0(active0, 864691128455266304L, active1, 4106L);
      case 102:
         return jjMoveStringLiteralDfa3_0(active0, 153192756074774528L, active1, 0L);
      case 103:
         return jjMoveStringLiteralDfa3_0(active0, 18014398509481984L, active1, 0L);
      case 105:
         return jjMoveStringLiteralDfa3_0(active0, 2251799897571328L, active1, 3072L);
      case 107:
         return jjMoveStringLiteralDfa3_0(active0, 549755813888L, active1, 0L);
      case 108:
         if ((active0 & 0x200000L) != 0L)
         {
            jjmatchedKind = 21;
            jjmatchedPos = 2;
         }
         return jjMoveStringLiteralDfa3_0(active0, 36072777484116224L, active1, 0L);
      case 109:
         return jjMoveStringLiteralDfa3_0(active0, 72057594046316544L, active1, 0L);
      case 110:
         return jjMoveStringLiteralDfa3_0(active0, 281475245146112L, active1, 0L);
      case 111:
         return jjMoveStringLiteralDfa3_0(active0, 65536L, active1, 4L);
      case 112:
         if ((active0 & 0x800000000000L) != 0L)
         {
            jjmatchedKind = 47;
            jjmatchedPos = 2;
         }
         else if ((active1 & 0x4000L) != 0L)
         {
            jjmatchedKind = 78;
            jjmatchedPos = 2;
         }
         return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 64L);
      case 114:
         if ((active0 & 0x200000000L) != 0L)
         {
            jjmatchedKind = 33;
            jjmatchedPos = 2;
         }
         else if ((active1 & 0x100L) != 0L)
         {
            jjmatchedKind = 72;
            jjmatchedPos = 2;
         }
         return jjMoveStringLiteralDfa3_0(active0, 0L, active1, 8192L);
      case 115:
         return jjMoveStringLiteralDfa3_0(active0, 1157425172987253248L, active1, 0L);
      case 116:
         if ((active0 & 0x4000L) != 0L)
         {
            jjmatchedKind = 14;
            jjmatchedPos = 2;
         }
         else if ((active0 & 0x100000000L) != 0L)
         {
            jjmatchedKind = 32;
            jjmatchedPos = 2;
         }
         return jjMoveStringLiteralDfa3_0(active0, -4609997168030252032L, active1, 0L);
      case 117:
         return jjMoveStringLiteralDfa3_0(active0, 17592186044416L, active1, 0L);
      case 118:
         return jjMoveStringLiteralDfa3_0(active0, 137438953472L, active1, 0L);
      case 121:
         if ((active0 & 0x400000L) != 0L)
         {
            jjmatchedKind = 22;
            jjmatchedPos = 2;
         }
         break;
      default :
         break;
   }
   return jjMoveNfa_0(5, 2);
}
/**
 * Fourth level. Where several kinds can end on the same letter, the else-if chains test their bits
 * from the lowest kind number up. So if more than one bit were still set, the lowest kind would be
 * recorded, which matches the NFA's preference for smaller kinds.
 */
private final int jjMoveStringLiteralDfa3_0(long old0, long active0, long old1, long active1)
{
   if (((active0 &= old0) | (active1 &= old1)) == 0L)
      return jjMoveNfa_0(5, 2);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(5, 2);
   }
   switch(curChar)
   {
      case 65:
         return jjMoveStringLiteralDfa4_0(active0, 70368744179712L, active1, 2L);
      case 67:
         if ((active0 & 0x1000000000L) != 0L)
         {
            jjmatchedKind = 36;
            jjmatchedPos = 3;
         }
         break;
      // Five candidates can end on this letter. Only the first one whose bit survived the earlier
      // intersections is recorded, and the return keeps the remaining longer candidates going.
      case 69:
         if ((active0 & 0x800000L) != 0L)
         {
            jjmatchedKind = 23;
            jjmatchedPos = 3;
         }
         else if ((active0 & 0x8000000000L) != 0L)
         {
            jjmatchedKind = 39;
            jjmatchedPos = 3;
         }
         else if ((active0 & 0x100000000000L) != 0L)
         {
            jjmatchedKind = 44;
            jjmatchedPos = 3;
         }
         else if ((active0 & 0x10000000000000L) != 0L)
         {
            jjmatchedKind = 52;
            jjmatchedPos = 3;
         }
         else if ((active0 & 0x1000000000000000L) != 0L)
         {
            jjmatchedKind = 60;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, -9222527611253517568L, active1, 32L);
      case 72:
         return jjMoveStringLiteralDfa4_0(active0, 18014398509481984L, active1, 0L);
      case 73:
         return jjMoveStringLiteralDfa4_0(active0, 72057731476881408L, active1, 0L);
      case 76:
         if ((active0 & 0x80000000000L) != 0L)
         {
            jjmatchedKind = 43;
            jjmatchedPos = 3;
         }
         else if ((active0 & 0x80000000000000L) != 0L)
         {
            jjmatchedKind = 55;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, 0L, active1, 80L);
      case 77:
         if ((active0 & 0x10000L) != 0L)
         {
            jjmatchedKind = 16;
            jjmatchedPos = 3;
         }
         break;
      case 78:
         if ((active0 & 0x8000000000000L) != 0L)
         {
            jjmatchedKind = 51;
            jjmatchedPos = 3;
         }
         else if ((active0 & 0x400000000000000L) != 0L)
         {
            jjmatchedKind = 58;
            jjmatchedPos = 3;
         }
         else if ((active0 & 0x800000000000000L) != 0L)
         {
            jjmatchedKind = 59;
            jjmatchedPos = 3;
         }
         else if ((active1 & 0x80L) != 0L)
         {
            jjmatchedKind = 71;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, 0L, active1, 1536L);
      case 79:
         if ((active0 & 0x400L) != 0L)
         {
            jjmatchedKind = 10;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, 67108864L, active1, 0L);
      case 80:
         if ((active1 & 0x4L) != 0L)
         {
            jjmatchedKind = 66;
            jjmatchedPos = 3;
         }
         break;
      case 81:
         return jjMoveStringLiteralDfa4_0(active0, 0L, active1, 2048L);
      case 82:
         if ((active1 & 0x1000L) != 0L)
         {
            jjmatchedKind = 76;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, 131072L, active1, 0L);
      case 83:
         return jjMoveStringLiteralDfa4_0(active0, 144150372464721920L, active1, 0L);
      case 84:
         if ((active0 & 0x20000000000000L) != 0L)
         {
            jjmatchedKind = 53;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, 33554432L, active1, 8192L);
      case 85:
         return jjMoveStringLiteralDfa4_0(active0, 1125900175286272L, active1, 0L);
      case 87:
         if ((active1 & 0x8L) != 0L)
         {
            jjmatchedKind = 67;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, 4611686018427387904L, active1, 0L);
      case 97:
         return jjMoveStringLiteralDfa4_0(active0, 70368744179712L, active1, 2L);
      case 99:
         if ((active0 & 0x1000000000L) != 0L)
         {
            jjmatchedKind = 36;
            jjmatchedPos = 3;
         }
         break;
      case 101:
         if ((active0 & 0x800000L) != 0L)
         {
            jjmatchedKind = 23;
            jjmatchedPos = 3;
         }
         else if ((active0 & 0x8000000000L) != 0L)
         {
            jjmatchedKind = 39;
            jjmatchedPos = 3;
         }
         else if ((active0 & 0x100000000000L) != 0L)
         {
            jjmatchedKind = 44;
            jjmatchedPos = 3;
         }
         else if ((active0 & 0x10000000000000L) != 0L)
         {
            jjmatchedKind = 52;
            jjmatchedPos = 3;
         }
         else if ((active0 & 0x1000000000000000L) != 0L)
         {
            jjmatchedKind = 60;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, -9222527611253517568L, active1, 32L);
      case 104:
         return jjMoveStringLiteralDfa4_0(active0, 18014398509481984L, active1, 0L);
      case 105:
         return jjMoveStringLiteralDfa4_0(active0, 72057731476881408L, active1, 0L);
      case 108:
         if ((active0 & 0x80000000000L) != 0L)
         {
            jjmatchedKind = 43;
            jjmatchedPos = 3;
         }
         else if ((active0 & 0x80000000000000L) != 0L)
         {
            jjmatchedKind = 55;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, 0L, active1, 80L);
      case 109:
         if ((active0 & 0x10000L) != 0L)
         {
            jjmatchedKind = 16;
            jjmatchedPos = 3;
         }
         break;
      case 110:
         if ((active0 & 0x8000000000000L) != 0L)
         {
            jjmatchedKind = 51;
            jjmatchedPos = 3;
         }
         else if ((active0 & 0x400000000000000L) != 0L)
         {
            jjmatchedKind = 58;
            jjmatchedPos = 3;
         }
         else if ((active0 & 0x800000000000000L) != 0L)
         {
            jjmatchedKind = 59;
            jjmatchedPos = 3;
         }
         else if ((active1 & 0x80L) != 0L)
         {
            jjmatchedKind = 71;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, 0L, active1, 1536L);
      case 111:
         if ((active0 & 0x400L) != 0L)
         {
            jjmatchedKind = 10;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, 67108864L, active1, 0L);
      case 112:
         if ((active1 & 0x4L) != 0L)
         {
            jjmatchedKind = 66;
            jjmatchedPos = 3;
         }
         break;
      case 113:
         return jjMoveStringLiteralDfa4_0(active0, 0L, active1, 2048L);
      case 114:
         if ((active1 & 0x1000L) != 0L)
         {
            jjmatchedKind = 76;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, 131072L, active1, 0L);
      case 115:
         return jjMoveStringLiteralDfa4_0(active0, 144150372464721920L, active1, 0L);
      case 116:
         if ((active0 & 0x20000000000000L) != 0L)
         {
            jjmatchedKind = 53;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, 33554432L, active1, 8192L);
      case 117:
         return jjMoveStringLiteralDfa4_0(active0, 1125900175286272L, active1, 0L);
      case 119:
         if ((active1 & 0x8L) != 0L)
         {
            jjmatchedKind = 67;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, 4611686018427387904L, active1, 0L);
      default :
         break;
   }
   return jjMoveNfa_0(5, 3);
}
/**
 * Fifth level. Its early exit and read-failure path hand the NFA position 3, the index of the
 * fourth character, which is the last one read before this level started.
 */
private final int jjMoveStringLiteralDfa4_0(long old0, long active0, long old1, long active1)
{
   if (((active0 &= old0) | (active1 &= old1)) == 0L)
      return jjMoveNfa_0(5, 3);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(5, 3);
   }
   switch(curChar)
   {
      case 65:
         return jjMoveStringLiteralDfa5_0(active0, 0L, active1, 64L);
      case 67:
         return jjMoveStringLiteralDfa5_0(active0, 256L, active1, 0L);
      case 69:
         if ((active0 & 0x20000L) != 0L)
         {
            jjmatchedKind = 17;
            jjmatchedPos = 4;
         }
         else if ((active0 & 0x200000000000L) != 0L)
         {
            jjmatchedKind = 45;
            jjmatchedPos = 4;
         }
         else if ((active1 & 0x10L) != 0L)
         {
            jjmatchedKind = 68;
            jjmatchedPos = 4;
         }
         return jjMoveStringLiteralDfa5_0(active0, 4755801206503251968L, active1, 0L);
      case 71:
         if ((active1 & 0x400L) != 0L)
         {
            jjmatchedKind = 74;
            jjmatchedPos = 4;
         }
         break;
      case 73:
         return jjMoveStringLiteralDfa5_0(active0, 33554432L, active1, 8192L);
      case 78:
         if ((active0 & 0x4000000L) != 0L)
         {
            jjmatchedKind = 26;
            jjmatchedPos = 4;
         }
         return jjMoveStringLiteralDfa5_0(active0, 137438953472L, active1, 0L);
      case 80:
         return jjMoveStringLiteralDfa5_0(active0, 134217728L, active1, 0L);
      case 82:
         if ((active0 & 0x1000000000000L) != 0L)
         {
            jjmatchedKind = 48;
            jjmatchedPos = 4;
         }
         else if ((active0 & 0x2000000000000L) != 0L)
         {
            jjmatchedKind = 49;
            jjmatchedPos = 4;
         }
         return jjMoveStringLiteralDfa5_0(active0, -9222246136411057664L, active1, 0L);
      case 83:
         if ((active0 & 0x10000000L) != 0L)
         {
            jjmatchedKind = 28;
            jjmatchedPos = 4;
         }
         return jjMoveStringLiteralDfa5_0(active0, 0L, active1, 512L);
      case 84:
         if ((active0 & 0x40000000000000L) != 0L)
         {
            jjmatchedKind = 54;
            jjmatchedPos = 4;
         }
         else if ((active0 & 0x100000000000000L) != 0L)
         {
            jjmatchedKind = 56;
            jjmatchedPos = 4;
         }
         return jjMoveStringLiteralDfa5_0(active0, 16812032L, active1, 2L);
      case 85:
         return jjMoveStringLiteralDfa5_0(active0, 70368744177664L, active1, 2048L);
      case 88:
         if ((active1 & 0x20L) != 0L)
         {
            jjmatchedKind = 69;
            jjmatchedPos = 4;
         }
         break;
      case 97:
         return jjMoveStringLiteralDfa5_0(active0, 0L, active1, 64L);
      case 99:
         return jjMoveStringLiteralDfa5_0(active0, 256L, active1, 0L);
      case 101:
         if ((active0 & 0x20000L) != 0L)
         {
            jjmatchedKind = 17;
            jjmatchedPos = 4;
         }
         else if ((active0 & 0x200000000000L) != 0L)
         {
            jjmatchedKind = 45;
            jjmatchedPos = 4;
         }
         else if ((active1 & 0x10L) != 0L)
         {
            jjmatchedKind = 68;
            jjmatchedPos = 4;
         }
         return jjMoveStringLiteralDfa5_0(active0, 4755801206503251968L, active1, 0L);
      case 103:
         if ((active1 & 0x400L) != 0L)
         {
            jjmatchedKind = 74;
            jjmatchedPos = 4;
         }
         break;
      case 105:
         return jjMoveStringLiteralDfa5_0(active0, 33554432L, active1, 8192L);
      case 110:
         if ((active0 & 0x4000000L) != 0L)
         {
            jjmatchedKind = 26;
            jjmatchedPos = 4;
         }
         return jjMoveStringLiteralDfa5_0(active0, 137438953472L, active1, 0L);
      case 112:
         return jjMoveStringLiteralDfa5_0(active0, 134217728L, active1, 0L);
      case 114:
         if ((active0 & 0x1000000000000L) != 0L)
         {
            jjmatchedKind = 48;
            jjmatchedPos = 4;
         }
         else if ((active0 & 0x2000000000000L) != 0L)
         {
            jjmatchedKind = 49;
            jjmatchedPos = 4;
         }
         return jjMoveStringLiteralDfa5_0(active0, -9222246136411057664L, active1, 0L);
      case 115:
         if ((active0 & 0x10000000L) != 0L)
         {
            jjmatchedKind = 28;
            jjmatchedPos = 4;
         }
         return jjMoveStringLiteralDfa5_0(active0, 0L, active1, 512L);
      case 116:
         if ((active0 & 0x40000000000000L) != 0L)
         {
            jjmatchedKind = 54;
            jjmatchedPos = 4;
         }
         else if ((active0 & 0x100000000000000L) != 0L)
         {
            jjmatchedKind = 56;
            jjmatchedPos = 4;
         }
         return jjMoveStringLiteralDfa5_0(active0, 16812032L, active1, 2L);
      case 117:
         return jjMoveStringLiteralDfa5_0(active0, 70368744177664L, active1, 2048L);
      case 120:
         if ((active1 & 0x20L) != 0L)
         {
            jjmatchedKind = 69;
            jjmatchedPos = 4;
         }
         break;
      default :
         break;
   }
   return jjMoveNfa_0(5, 4);
}
/**
 * Sixth level. The candidates still alive after this point are the few longer spellings, and the
 * masks passed on shrink accordingly.
 */
private final int jjMoveStringLiteralDfa5_0(long old0, long active0, long old1, long active1)
{
   if (((active0 &= old0) | (active1 &= old1)) == 0L)
      return jjMoveNfa_0(5, 4);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(5, 4);
   }
   switch(curChar)
   {
      case 65:
         return jjMoveStringLiteralDfa6_0(active0, 1125899906842624L, active1, 0L);
      case 69:
         if ((active0 & 0x800L) != 0L)
         {
            jjmatchedKind = 11;
            jjmatchedPos = 5;
         }
         else if ((active0 & 0x8000L) != 0L)
         {
            jjmatchedKind = 15;
            jjmatchedPos = 5;
         }
         else if ((active1 & 0x2L) != 0L)
         {
            jjmatchedKind = 65;
            jjmatchedPos = 5;
         }
         else if ((active1 & 0x800L) != 0L)
         {
            jjmatchedKind = 75;
            jjmatchedPos = 5;
         }
         return jjMoveStringLiteralDfa6_0(active0, 4611686018427387904L, active1, 0L);
      case 71:
         if ((active0 & 0x2000000000L) != 0L)
         {
            jjmatchedKind = 37;
            jjmatchedPos = 5;
         }
         break;
      case 73:
         return jjMoveStringLiteralDfa6_0(active0, 0L, active1, 64L);
      case 76:
         return jjMoveStringLiteralDfa6_0(active0, 70368744177664L, active1, 512L);
      case 78:
         return jjMoveStringLiteralDfa6_0(active0, 33554432L, active1, 0L);
      case 83:
         if ((active0 & 0x2000L) != 0L)
         {
            jjmatchedKind = 13;
            jjmatchedPos = 5;
         }
         else if ((active0 & 0x1000000L) != 0L)
         {
            jjmatchedKind = 24;
            jjmatchedPos = 5;
         }
         return jjMoveStringLiteralDfa6_0(active0, 536870912L, active1, 0L);
      case 84:
         if ((active0 & 0x100L) != 0L)
         {
            jjmatchedKind = 8;
            jjmatchedPos = 5;
         }
         else if ((active0 & 0x200L) != 0L)
         {
            jjmatchedKind = 9;
            jjmatchedPos = 5;
         }
         else if ((active0 & 0x1000L) != 0L)
         {
            jjmatchedKind = 12;
            jjmatchedPos = 5;
         }
         else if ((active0 & 0x8000000L) != 0L)
         {
            jjmatchedKind = 27;
            jjmatchedPos = 5;
         }
         else if ((active0 & 0x200000000000000L) != 0L)
         {
            jjmatchedKind = 57;
            jjmatchedPos = 5;
         }
         return jjMoveStringLiteralDfa6_0(active0, 0L, active1, 8192L);
      case 86:
         return jjMoveStringLiteralDfa6_0(active0, 0x8000000000000000L, active1, 0L);
      case 97:
         return jjMoveStringLiteralDfa6_0(active0, 1125899906842624L, active1, 0L);
      case 101:
         if ((active0 & 0x800L) != 0L)
         {
            jjmatchedKind = 11;
            jjmatchedPos = 5;
         }
         else if ((active0 & 0x8000L) != 0L)
         {
            jjmatchedKind = 15;
            jjmatchedPos = 5;
         }
         else if ((active1 & 0x2L) != 0L)
         {
            jjmatchedKind = 65;
            jjmatchedPos = 5;
         }
         else if ((active1 & 0x800L) != 0L)
         {
            jjmatchedKind = 75;
            jjmatchedPos = 5;
         }
         return jjMoveStringLiteralDfa6_0(active0, 4611686018427387904L, active1, 0L);
      case 103:
         if ((active0 & 0x2000000000L) != 0L)
         {
            jjmatchedKind = 37;
            jjmatchedPos = 5;
         }
         break;
      case 105:
         return jjMoveStringLiteralDfa6_0(active0, 0L, active1, 64L);
      case 108:
         return jjMoveStringLiteralDfa6_0(active0, 70368744177664L, active1, 512L);
      case 110:
         return jjMoveStringLiteralDfa6_0(active0, 33554432L, active1, 0L);
      case 115:
         if ((active0 & 0x2000L) != 0L)
         {
            jjmatchedKind = 13;
            jjmatchedPos = 5;
         }
         else if ((active0 & 0x1000000L) != 0L)
         {
            jjmatchedKind = 24;
            jjmatchedPos = 5;
         }
         return jjMoveStringLiteralDfa6_0(active0, 536870912L, active1, 0L);
      case 116:
         if ((active0 & 0x100L) != 0L)
         {
            jjmatchedKind = 8;
            jjmatchedPos = 5;
         }
         else if ((active0 & 0x200L) != 0L)
         {
            jjmatchedKind = 9;
            jjmatchedPos = 5;
         }
         else if ((active0 & 0x1000L) != 0L)
         {
            jjmatchedKind = 12;
            jjmatchedPos = 5;
         }
         else if ((active0 & 0x8000000L) != 0L)
         {
            jjmatchedKind = 27;
            jjmatchedPos = 5;
         }
         else if ((active0 & 0x200000000000000L) != 0L)
         {
            jjmatchedKind = 57;
            jjmatchedPos = 5;
         }
         return jjMoveStringLiteralDfa6_0(active0, 0L, active1, 8192L);
      case 118:
         return jjMoveStringLiteralDfa6_0(active0, 0x8000000000000000L, active1, 0L);
      default :
         break;
   }
   return jjMoveNfa_0(5, 5);
}
/**
 * Seventh level. Several branches only record a kind and break, because no longer literal shares
 * that prefix.
 */
private final int jjMoveStringLiteralDfa6_0(long old0, long active0, long old1, long active1)
{
   if (((active0 &= old0) | (active1 &= old1)) == 0L)
      return jjMoveNfa_0(5, 5);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(5, 5);
   }
   switch(curChar)
   {
      case 65:
         return jjMoveStringLiteralDfa7_0(active0, 0x8000000000000000L, active1, 512L);
      case 67:
         return jjMoveStringLiteralDfa7_0(active0, 33554432L, active1, 0L);
      case 69:
         return jjMoveStringLiteralDfa7_0(active0, 536870912L, active1, 0L);
      case 73:
         return jjMoveStringLiteralDfa7_0(active0, 0L, active1, 8192L);
      case 76:
         if ((active0 & 0x4000000000000L) != 0L)
         {
            jjmatchedKind = 50;
            jjmatchedPos = 6;
         }
         break;
      case 78:
         if ((active0 & 0x4000000000000000L) != 0L)
         {
            jjmatchedKind = 62;
            jjmatchedPos = 6;
         }
         else if ((active1 & 0x40L) != 0L)
         {
            jjmatchedKind = 70;
            jjmatchedPos = 6;
         }
         break;
      case 84:
         if ((active0 & 0x400000000000L) != 0L)
         {
            jjmatchedKind = 46;
            jjmatchedPos = 6;
         }
         break;
      case 97:
         return jjMoveStringLiteralDfa7_0(active0, 0x8000000000000000L, active1, 512L);
      case 99:
         return jjMoveStringLiteralDfa7_0(active0, 33554432L, active1, 0L);
      case 101:
         return jjMoveStringLiteralDfa7_0(active0, 536870912L, active1, 0L);
      case 105:
         return jjMoveStringLiteralDfa7_0(active0, 0L, active1, 8192L);
      case 108:
         if ((active0 & 0x4000000000000L) != 0L)
         {
            jjmatchedKind = 50;
            jjmatchedPos = 6;
         }
         break;
      case 110:
         if ((active0 & 0x4000000000000000L) != 0L)
         {
            jjmatchedKind = 62;
            jjmatchedPos = 6;
         }
         else if ((active1 & 0x40L) != 0L)
         {
            jjmatchedKind = 70;
            jjmatchedPos = 6;
         }
         break;
      case 116:
         if ((active0 & 0x400000000000L) != 0L)
         {
            jjmatchedKind = 46;
            jjmatchedPos = 6;
         }
         break;
      default :
         break;
   }
   return jjMoveNfa_0(5, 6);
}
/**
 * Eighth level. From here the only kinds that can still continue are in bit 29 of the first mask
 * and bits 9 and 13 of the second.
 */
private final int jjMoveStringLiteralDfa7_0(long old0, long active0, long old1, long active1)
{
   if (((active0 &= old0) | (active1 &= old1)) == 0L)
      return jjMoveNfa_0(5, 6);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(5, 6);
   }
   switch(curChar)
   {
      case 67:
         return jjMoveStringLiteralDfa8_0(active0, 536870912L, active1, 0L);
      case 76:
         if ((active0 & 0x8000000000000000L) != 0L)
         {
            jjmatchedKind = 63;
            jjmatchedPos = 7;
         }
         break;
      case 79:
         return jjMoveStringLiteralDfa8_0(active0, 0L, active1, 8192L);
      case 84:
         if ((active0 & 0x2000000L) != 0L)
         {
            jjmatchedKind = 25;
            jjmatchedPos = 7;
         }
         return jjMoveStringLiteralDfa8_0(active0, 0L, active1, 512L);
      case 99:
         return jjMoveStringLiteralDfa8_0(active0, 536870912L, active1, 0L);
      case 108:
         if ((active0 & 0x8000000000000000L) != 0L)
         {
            jjmatchedKind = 63;
            jjmatchedPos = 7;
         }
         break;
      case 111:
         return jjMoveStringLiteralDfa8_0(active0, 0L, active1, 8192L);
      case 116:
         if ((active0 & 0x2000000L) != 0L)
         {
            jjmatchedKind = 25;
            jjmatchedPos = 7;
         }
         return jjMoveStringLiteralDfa8_0(active0, 0L, active1, 512L);
      default :
         break;
   }
   return jjMoveNfa_0(5, 7);
}
/**
 * Ninth level. It can complete kind 73 or kind 29; only the candidate in bit 13 of the second mask
 * continues to Dfa9.
 */
private final int jjMoveStringLiteralDfa8_0(long old0, long active0, long old1, long active1)
{
   if (((active0 &= old0) | (active1 &= old1)) == 0L)
      return jjMoveNfa_0(5, 7);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(5, 7);
   }
   switch(curChar)
   {
      case 69:
         if ((active1 & 0x200L) != 0L)
         {
            jjmatchedKind = 73;
            jjmatchedPos = 8;
         }
         break;
      case 78:
         return jjMoveStringLiteralDfa9_0(active0, 0L, active1, 8192L);
      case 84:
         if ((active0 & 0x20000000L) != 0L)
         {
            jjmatchedKind = 29;
            jjmatchedPos = 8;
         }
         break;
      case 101:
         if ((active1 & 0x200L) != 0L)
         {
            jjmatchedKind = 73;
            jjmatchedPos = 8;
         }
         break;
      case 110:
         return jjMoveStringLiteralDfa9_0(active0, 0L, active1, 8192L);
      case 116:
         if ((active0 & 0x20000000L) != 0L)
         {
            jjmatchedKind = 29;
            jjmatchedPos = 8;
         }
         break;
      default :
         break;
   }
   return jjMoveNfa_0(5, 8);
}
/**
 * Tenth level. The only candidate that can still continue needs a space here, so just the one case
 * label is present.
 */
private final int jjMoveStringLiteralDfa9_0(long old0, long active0, long old1, long active1)
{
   if (((active0 &= old0) | (active1 &= old1)) == 0L)
      return jjMoveNfa_0(5, 8);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(5, 8);
   }
   switch(curChar)
   {
      // Only a single space (code 32) continues the spelling. A tab or a second space in this
      // place breaks the literal match, and the NFA result is used instead.
      case 32:
         return jjMoveStringLiteralDfa10_0(active1, 8192L);
      default :
         break;
   }
   return jjMoveNfa_0(5, 9);
}
/**
 * Takes only the second mask, because the one kind still alive (77, bit 13) lies in the 64–127
 * range. An empty intersection hands the NFA position 9, meaning ten characters were read.
 */
private final int jjMoveStringLiteralDfa10_0(long old1, long active1)
{
   if (((active1 &= old1)) == 0L)
      return jjMoveNfa_0(5, 9);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(5, 9);
   }
   switch(curChar)
   {
      case 66:
         return jjMoveStringLiteralDfa11_0(active1, 8192L);
      case 98:
         return jjMoveStringLiteralDfa11_0(active1, 8192L);
      default :
         break;
   }
   return jjMoveNfa_0(5, 10);
}
/**
 * Last level. The two case labels are the upper- and lower-case form of one letter (they differ by
 * 32). Either one completes kind 77 at position 11, a twelve-character literal with the space at
 * index 9.
 */
private final int jjMoveStringLiteralDfa11_0(long old1, long active1)
{
   if (((active1 &= old1)) == 0L)
      return jjMoveNfa_0(5, 10);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) {
      return jjMoveNfa_0(5, 10);
   }
   switch(curChar)
   {
      // After this, the NFA still runs with curPos 11. Its name states cannot cross the space, so
      // its own match stays shorter and the kind 77 literal is kept.
      case 89:
         if ((active1 & 0x2000L) != 0L)
         {
            jjmatchedKind = 77;
            jjmatchedPos = 11;
         }
         break;
      case 121:
         if ((active1 & 0x2000L) != 0L)
         {
            jjmatchedKind = 77;
            jjmatchedPos = 11;
         }
         break;
      default :
         break;
   }
   return jjMoveNfa_0(5, 11);
}
/*
 * Runs the NFA from the start of the current token and keeps the longer of
 * the NFA match and the string-literal match already found.
 */
private final int jjMoveNfa_0(int startState, int curPos)
{
   // strKind/strPos keep the result of the fixed-spelling levels for the comparison at the end.
   // The NFA loop overwrites jjmatchedKind and jjmatchedPos whenever it accepts.
   int strKind = jjmatchedKind;
   int strPos = jjmatchedPos;
   int seenUpto;
   // The literal levels have read curPos + 1 characters. Backing up that many returns the stream
   // to the token's first character, and seenUpto records how far input had been consumed.
   // Example: after "<=" the call is jjMoveNfa_0(5, 1), so two characters are backed up and the
   // '<' is read again.
   input_stream.backup(seenUpto = curPos + 1);
   try { curChar = input_stream.readChar(); }
   catch(IOException e) { throw new Error("Internal Error"); }
   curPos = 0;
   int startsAt = 0;
   // jjstateSet has 2 × 86 slots: states for the current character are read from one half while
   // states for the next character are written to the other. Starting jjnewStateCnt at 86 makes
   // the first round write into the upper half, while i = 1 walks down over the single start state
   // in slot 0.
   jjnewStateCnt = 86;
   int i = 1;
   jjstateSet[0] = startState;
   // 0x7fffffff means no state has accepted the current character yet. Each accepting state lowers
   // kind only if its own number is smaller, so when several accept at once the smallest kind
   // wins. Example: on a name's second letter, states 72 and 81 both accept, and kind 83 is kept
   // over 84.
   int kind = 0x7fffffff;
   for (;;)
   {
      // jjround stamps the states added in the current round, so jjCheckNAdd adds each state at
      // most once per character. Just before the counter would overflow, ReInitRounds resets the
      // counter and every stamp.
      if (++jjround == 0x7fffffff)
         ReInitRounds();
      // Characters below 64 are tested with l = 1L << curChar, so one mask constant covers a set
      // of characters. For example, 0x3ff000000000000L has bits 48–57 set, the codes of '0' to
      // '9'.
      if (curChar < 64)
      {
         long l = 1L << curChar;
         do
         {
            switch(jjstateSet[--i])
            {
               // States 0–4 match a comment that starts with two '-' and runs to a line end,
               // giving kind 6. State 1 takes any character outside mask 0x2400L (bits 10 and 13,
               // '\n' and '\r'); state 2 accepts on either of those; states 4 and 3 let "\r\n" end
               // it as a pair.
               case 0:
                  if (curChar == '-')
                     jjCheckNAddStates(20, 22);
                  break;
               case 1:
                  if ((~0x2400L & l) != 0L)
                     jjCheckNAddStates(20, 22);
                  break;
               case 2:
                  if ((0x2400L & l) != 0L && kind > 6)
                     kind = 6;
                  break;
               case 3:
                  if (curChar == '\n' && kind > 6)
                     kind = 6;
                  break;
               case 4:
                  if (curChar == '\r')
                     jjstateSet[jjnewStateCnt++] = 3;
                  break;
               // Start state. It fans out on the first character: a digit starts a number and
               // accepts kind 79 at once (jjnextStates 0–6 open the integer, decimal and exponent
               // paths); '"' opens quoted text; '$' starts a name of kind 83; '/' a possible
               // comment; a single quote a string; '.' a fraction; '-' a possible line comment.
               case 5:
                  if ((0x3ff000000000000L & l) != 0L)
                  {
                     if (kind > 79)
                        kind = 79;
                     jjCheckNAddStates(0, 6);
                  }
                  else if (curChar == '"')
                     jjCheckNAddStates(7, 10);
                  else if (curChar == '$')
                  {
                     if (kind > 83)
                        kind = 83;
                     jjCheckNAddStates(11, 14);
                  }
                  else if (curChar == '/')
                     jjAddStates(15, 16);
                  else if (curChar == '\'')
                     jjCheckNAddStates(17, 19);
                  else if (curChar == '.')
                     jjCheckNAdd(7);
                  else if (curChar == '-')
                     jjstateSet[jjnewStateCnt++] = 0;
                  break;
               case 6:
                  if (curChar == '.')
                     jjCheckNAdd(7);
                  break;
               // Digits after a leading '.', as in .5, give kind 80. Each digit keeps state 7 and
               // adds state 8, which watches for an exponent letter.
               case 7:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 80)
                     kind = 80;
                  jjCheckNAddTwoStates(7, 8);
                  break;
               // Optional exponent sign: mask 0x280000000000L has bits 43 and 45, which are '+'
               // and '-'. State 8 adds states 9 and 10 together, so digits may also follow the
               // exponent letter directly.
               case 9:
                  if ((0x280000000000L & l) != 0L)
                     jjCheckNAdd(10);
                  break;
               case 10:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 80)
                     kind = 80;
                  jjCheckNAdd(10);
                  break;
               case 11:
                  if (curChar == '\'')
                     jjCheckNAddStates(17, 19);
                  break;
               // Inside a single-quoted string, any character other than the quote (bit 39) keeps
               // the string open. Trace for 'it''s': at the second quote, state 16 accepts kind 82
               // and state 14 moves to 13. The third quote then reopens the body through states
               // 14, 15 and 16, so the longest match runs to the last quote as one token.
               case 12:
                  if ((~0x8000000000L & l) != 0L)
                     jjCheckNAddStates(17, 19);
                  break;
               case 13:
                  if (curChar == '\'')
                     jjCheckNAddStates(23, 25);
                  break;
               case 14:
                  if (curChar == '\'')
                     jjstateSet[jjnewStateCnt++] = 13;
                  break;
               case 15:
                  if ((~0x8000000000L & l) != 0L)
                     jjCheckNAddStates(23, 25);
                  break;
               case 16:
                  if (curChar == '\'' && kind > 82)
                     kind = 82;
                  break;
               case 20:
                  if (curChar == ' ')
                     jjstateSet[jjnewStateCnt++] = 19;
                  break;
               case 33:
                  if (curChar == ' ')
                     jjstateSet[jjnewStateCnt++] = 32;
                  break;
               case 43:
                  if (curChar == '/')
                     jjAddStates(15, 16);
                  break;
               // After '/', a second '/' opens a comment to the line end. It uses states 45, 46
               // and 48 in the same way as the '--' comment, but accepts kind 5.
               case 44:
                  if (curChar == '/')
                     jjCheckNAddStates(26, 28);
                  break;
               case 45:
                  if ((~0x2400L & l) != 0L)
                     jjCheckNAddStates(26, 28);
                  break;
               case 46:
                  if ((0x2400L & l) != 0L && kind > 5)
                     kind = 5;
                  break;
               case 47:
                  if (curChar == '\n' && kind > 5)
                     kind = 5;
                  break;
               case 48:
                  if (curChar == '\r')
                     jjstateSet[jjnewStateCnt++] = 47;
                  break;
               case 49:
                  if (curChar == '*')
                     jjCheckNAddTwoStates(50, 51);
                  break;
               case 50:
                  if ((~0x40000000000L & l) != 0L)
                     jjCheckNAddTwoStates(50, 51);
                  break;
               case 51:
                  if (curChar == '*')
                     jjAddStates(29, 30);
                  break;
               case 52:
                  if ((~0x800000000000L & l) != 0L)
                     jjCheckNAddTwoStates(53, 51);
                  break;
               case 53:
                  if ((~0x40000000000L & l) != 0L)
                     jjCheckNAddTwoStates(53, 51);
                  break;
               case 54:
                  if (curChar == '/' && kind > 7)
                     kind = 7;
                  break;
               case 55:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 79)
                     kind = 79;
                  jjCheckNAddStates(0, 6);
                  break;
               case 56:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 79)
                     kind = 79;
                  jjCheckNAdd(56);
                  break;
               // Digits before a '.'. State 58 takes the '.', and state 59 accepts kind 80 on the
               // first fraction digit, so 12.5 becomes one kind 80 token. A '.' with no digit
               // after it accepts nothing, so "12." ends the number at the '2' as kind 79.
               case 57:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddTwoStates(57, 58);
                  break;
               case 58:
                  if (curChar == '.')
                     jjCheckNAdd(59);
                  break;
               case 59:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 80)
                     kind = 80;
                  jjCheckNAddTwoStates(59, 60);
                  break;
               case 61:
                  if ((0x280000000000L & l) != 0L)
                     jjCheckNAdd(62);
                  break;
               case 62:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 80)
                     kind = 80;
                  jjCheckNAdd(62);
                  break;
               case 63:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddTwoStates(63, 64);
                  break;
               case 65:
                  if ((0x280000000000L & l) != 0L)
                     jjCheckNAdd(66);
                  break;
               case 66:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 80)
                     kind = 80;
                  jjCheckNAdd(66);
                  break;
               case 67:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 80)
                     kind = 80;
                  jjCheckNAddTwoStates(67, 68);
                  break;
               case 69:
                  if ((0x280000000000L & l) != 0L)
                     jjCheckNAdd(70);
                  break;
               case 70:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 80)
                     kind = 80;
                  jjCheckNAdd(70);
                  break;
               case 71:
                  if (curChar != '$')
                     break;
                  if (kind > 83)
                     kind = 83;
                  jjCheckNAddStates(11, 14);
                  break;
               // Continues a name with a digit or '$' (mask bits 36 and 48–57 below 64; letters
               // and '_' are handled in the 64–127 block). It keeps kind 83 and re-adds the dot
               // options 73 and 77 after every character.
               case 72:
                  if ((0x3ff001000000000L & l) == 0L)
                     break;
                  if (kind > 83)
                     kind = 83;
                  jjCheckNAddStates(31, 33);
                  break;
               // A '.' after a name part offers either another plain part (state 74) or a quoted
               // part (state 78). The dot itself does not accept, so in "a." the match ends at 'a'
               // and the dot is left for the next token.
               case 73:
                  if (curChar == '.')
                     jjAddStates(34, 35);
                  break;
               case 74:
                  if (curChar != '$')
                     break;
                  if (kind > 83)
                     kind = 83;
                  jjCheckNAddStates(36, 38);
                  break;
               case 75:
                  if ((0x3ff001000000000L & l) == 0L)
                     break;
                  if (kind > 83)
                     kind = 83;
                  jjCheckNAddStates(36, 38);
                  break;
               // ".*" after a name part accepts kind 83, so a.* is one token. State 76 adds no
               // follow-up states, so the '*' always ends the name.
               case 76:
                  if (curChar == '*' && kind > 83)
                     kind = 83;
                  break;
               case 77:
                  if (curChar == '.')
                     jjstateSet[jjnewStateCnt++] = 76;
                  break;
               // After a dot, state 78 opens a quoted part with '"' here, or with '`' in the
               // 64–127 block. So a."b" scans as one token.
               case 78:
                  if (curChar == '"')
                     jjCheckNAddTwoStates(79, 80);
                  break;
               case 79:
                  if ((~0x84ffffd9ffL & l) != 0L)
                     jjCheckNAddTwoStates(79, 80);
                  break;
               case 80:
                  if (curChar != '"')
                     break;
                  if (kind > 83)
                     kind = 83;
                  jjCheckNAddTwoStates(73, 77);
                  break;
               case 81:
                  if ((0x3ff001000000000L & l) == 0L)
                     break;
                  if (kind > 84)
                     kind = 84;
                  jjCheckNAdd(81);
                  break;
               // Opening '"' adds states 83, 80, 84 and 85. The body takes any character outside
               // mask 0x84ffffd9ffL, and a closing quote reaching state 80 accepts kind 83 with
               // the dot options 73 and 77 open, like an unquoted name.
               case 82:
                  if (curChar == '"')
                     jjCheckNAddStates(7, 10);
                  break;
               case 83:
                  if ((~0x84ffffd9ffL & l) != 0L)
                     jjCheckNAddTwoStates(83, 80);
                  break;
               case 84:
                  if ((~0x84ffffd9ffL & l) != 0L)
                     jjCheckNAddTwoStates(84, 85);
                  break;
               case 85:
                  if (curChar == '"' && kind > 85)
                     kind = 85;
                  break;
               default : break;
            }
         } while(i != startsAt);
      }
      else if (curChar < 128)
      {
         long l = 1L << (curChar & 077);
         do
         {
            switch(jjstateSet[--i])
            {
               // Any character in this range continues a line comment, so no mask test is needed.
               case 1:
                  jjAddStates(20, 22);
                  break;
               case 5:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                  {
                     if (kind > 83)
                        kind = 83;
                     jjCheckNAddStates(11, 14);
                  }
                  else if (curChar == '`')
                     jjCheckNAddStates(7, 10);
                  // Besides the name path, two letter classes (each mask holds both cases, 32
                  // codes apart) start chains through states 17–42 that accept kinds 19 and 18.
                  // These chains can match a two-word sequence, which a plain name cannot, and a
                  // longer match beats the name match.
                  if ((0x800000008000L & l) != 0L)
                     jjAddStates(39, 40);
                  else if ((0x8000000080L & l) != 0L)
                     jjAddStates(41, 42);
                  break;
               // Exponent letter: mask 0x2000000020L has bits 5 and 37, the upper and lower case
               // of one letter. It opens the optional sign (state 9) and the exponent digits
               // (state 10).
               case 8:
                  if ((0x2000000020L & l) != 0L)
                     jjAddStates(43, 44);
                  break;
               case 12:
                  jjCheckNAddStates(17, 19);
                  break;
               case 15:
                  jjCheckNAddStates(23, 25);
                  break;
               case 17:
                  if ((0x8000000080L & l) != 0L)
                     jjAddStates(41, 42);
                  break;
               case 18:
                  if ((0x200000002000000L & l) != 0L && kind > 19)
                     kind = 19;
                  break;
               // States 19 and 25 share one test. State 19 is reached through the space in state
               // 20, and state 25 directly from state 26, so the two-word sequence for kind 19 is
               // accepted written with one space or with none. States 32 and 38 do the same for
               // kind 18.
               case 19:
               case 25:
                  if ((0x400000004L & l) != 0L)
                     jjCheckNAdd(18);
                  break;
               case 21:
                  if ((0x1000000010000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 20;
                  break;
               case 22:
                  if ((0x20000000200000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 21;
                  break;
               case 23:
                  if ((0x800000008000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 22;
                  break;
               case 24:
                  if ((0x4000000040000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 23;
                  break;
               case 26:
                  if ((0x1000000010000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 25;
                  break;
               case 27:
                  if ((0x20000000200000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 26;
                  break;
               case 28:
                  if ((0x800000008000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 27;
                  break;
               case 29:
                  if ((0x4000000040000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 28;
                  break;
               case 30:
                  if ((0x800000008000L & l) != 0L)
                     jjAddStates(39, 40);
                  break;
               case 31:
                  if ((0x200000002000000L & l) != 0L && kind > 18)
                     kind = 18;
                  break;
               case 32:
               case 38:
                  if ((0x400000004L & l) != 0L)
                     jjCheckNAdd(31);
                  break;
               case 34:
                  if ((0x4000000040000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 33;
                  break;
               case 35:
                  if ((0x2000000020L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 34;
                  break;
               case 36:
                  if ((0x1000000010L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 35;
                  break;
               case 37:
                  if ((0x4000000040000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 36;
                  break;
               case 39:
                  if ((0x4000000040000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 38;
                  break;
               case 40:
                  if ((0x2000000020L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 39;
                  break;
               case 41:
                  if ((0x1000000010L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 40;
                  break;
               case 42:
                  if ((0x4000000040000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 41;
                  break;
               case 45:
                  jjAddStates(26, 28);
                  break;
               case 50:
                  jjCheckNAddTwoStates(50, 51);
                  break;
               case 52:
               case 53:
                  jjCheckNAddTwoStates(53, 51);
                  break;
               case 60:
                  if ((0x2000000020L & l) != 0L)
                     jjAddStates(45, 46);
                  break;
               case 64:
                  if ((0x2000000020L & l) != 0L)
                     jjAddStates(47, 48);
                  break;
               case 68:
                  if ((0x2000000020L & l) != 0L)
                     jjAddStates(49, 50);
                  break;
               case 71:
                  if ((0x7fffffe87fffffeL & l) == 0L)
                     break;
                  if (kind > 83)
                     kind = 83;
                  jjCheckNAddStates(11, 14);
                  break;
               case 72:
                  if ((0x7fffffe87fffffeL & l) == 0L)
                     break;
                  if (kind > 83)
                     kind = 83;
                  jjCheckNAddStates(31, 33);
                  break;
               case 74:
               case 75:
                  if ((0x7fffffe87fffffeL & l) == 0L)
                     break;
                  if (kind > 83)
                     kind = 83;
                  jjCheckNAddStates(36, 38);
                  break;
               // Back-quote counterpart of the '"' test in the lower block. In the body mask
               // 0x3ffffffeffffffffL, bit 32 (code 96, '`') is clear, so a back-quote ends the
               // body.
               case 78:
                  if (curChar == '`')
                     jjCheckNAddTwoStates(79, 80);
                  break;
               case 79:
                  if ((0x3ffffffeffffffffL & l) != 0L)
                     jjCheckNAddTwoStates(79, 80);
                  break;
               case 80:
                  if (curChar != '`')
                     break;
                  if (kind > 83)
                     kind = 83;
                  jjCheckNAddTwoStates(73, 77);
                  break;
               case 81:
                  if ((0x7fffffe87fffffeL & l) == 0L)
                     break;
                  if (kind > 84)
                     kind = 84;
                  jjCheckNAdd(81);
                  break;
               case 82:
                  if (curChar == '`')
                     jjCheckNAddStates(7, 10);
                  break;
               case 83:
                  if ((0x3ffffffeffffffffL & l) != 0L)
                     jjCheckNAddTwoStates(83, 80);
                  break;
               case 84:
                  if ((0x3ffffffeffffffffL & l) != 0L)
                     jjCheckNAddTwoStates(84, 85);
                  break;
               case 85:
                  if (curChar == '`' && kind > 85)
                     kind = 85;
                  break;
               default : break;
            }
         } while(i != startsAt);
      }
      else
      {
         // Characters from 128 up are split into a high byte and a low byte. i1/l1 select the high
         // byte's bit in a 256-bit table, and i2/l2 the low byte's bit. Example: U+00E9 (233)
         // gives hiByte 0, i2 = 233 >> 6 = 3, l2 = 1L << 41.
         int hiByte = curChar >> 8;
         int i1 = hiByte >> 6;
         long l1 = 1L << (hiByte & 077);
         int i2 = (curChar & 0xff) >> 6;
         long l2 = 1L << (curChar & 077);
         do
         {
            switch(jjstateSet[--i])
            {
               case 1:
                  // jjCanMove_0 passes every character from 128 up, so non-ASCII text never ends a
                  // comment or string body.
                  if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                     jjAddStates(20, 22);
                  break;
               case 5:
                  // jjCanMove_1 is the class for the first character of a name. Later characters
                  // use jjCanMove_2 in states 72, 75 and 81.
                  if (!jjCanMove_1(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 83)
                     kind = 83;
                  jjCheckNAddStates(11, 14);
                  break;
               case 12:
                  if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                     jjCheckNAddStates(17, 19);
                  break;
               case 15:
                  if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                     jjCheckNAddStates(23, 25);
                  break;
               case 45:
                  if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                     jjAddStates(26, 28);
                  break;
               case 50:
                  if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(50, 51);
                  break;
               case 52:
               case 53:
                  if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(53, 51);
                  break;
               case 72:
                  if (!jjCanMove_2(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 83)
                     kind = 83;
                  jjCheckNAddStates(31, 33);
                  break;
               case 74:
                  if (!jjCanMove_1(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 83)
                     kind = 83;
                  jjCheckNAddStates(36, 38);
                  break;
               case 75:
                  if (!jjCanMove_2(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 83)
                     kind = 83;
                  jjCheckNAddStates(36, 38);
                  break;
               case 79:
                  if (jjCanMove_2(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(79, 80);
                  break;
               case 81:
                  if (!jjCanMove_2(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 84)
                     kind = 84;
                  jjCheckNAdd(81);
                  break;
               case 83:
                  if (jjCanMove_2(hiByte, i1, i2, l1, l2))
                     jjCheckNAddTwoStates(83, 80);
                  break;
               case 84:
                  if (jjCanMove_2(hiByte, i1, i2, l1, l2))
                     jjAddStates(51, 52);
                  break;
               default : break;
            }
         } while(i != startsAt);
      }
      // Commit this character's best kind. jjmatchedPos becomes the index of the character just
      // processed, so any later accepting character moves the match further: this is what makes
      // the scan keep the longest match.
      if (kind != 0x7fffffff)
      {
         jjmatchedKind = kind;
         jjmatchedPos = curPos;
         kind = 0x7fffffff;
      }
      // Swap halves: the states written this round become next round's input, and startsAt flips
      // between 0 and 86. If jjnewStateCnt never moved past the new startsAt, no state survived
      // this character and the scan stops. Example: in the first round startsAt is 0 and writes
      // begin at 86; if none were written, i == 86 == new startsAt.
      ++curPos;
      i = jjnewStateCnt;
      jjnewStateCnt = startsAt;
      startsAt = 86 - startsAt;
      if (i == startsAt)
         break;
      // End of input stops the scan with whatever has been accepted. curPos already counts the
      // last character processed.
      try { curChar = input_stream.readChar(); }
      catch(IOException e) { break; }
   }
   // The NFA match is longer than the literal one. The stream sits exactly curPos characters past
   // the token start, so getNextToken's backup of curPos − jjmatchedPos − 1 trims it to the match.
   if (jjmatchedPos > strPos)
      return curPos;

   // Otherwise the stream is moved forward again to the furthest point either pass read, because
   // the caller backs up from the returned count. Example: the literal pass read 5 characters
   // (seenUpto 5) and the NFA stopped after 2, so skip = 5 − 2 = 3 extra reads and 5 is returned.
   int toRet = Math.max(curPos, seenUpto);
   if (curPos < toRet)
   {
      int skip = toRet - Math.min(curPos, seenUpto);
      while (skip-- > 0)
      {
         try { curChar = input_stream.readChar(); }
         catch(IOException e) { throw new Error("Internal Error : Please send a bug report."); }
      }
   }

   // A shorter NFA match restores the literal. At equal length the smaller kind is kept, the same
   // tie rule the NFA uses, so a spelling that is also a valid name keeps its literal kind when
   // that number is lower. The same spelling followed by one more letter gives a longer NFA match
   // and becomes a name.
   if (jjmatchedPos < strPos)
   {
      jjmatchedKind = strKind;
      jjmatchedPos = strPos;
   }
   else if (jjmatchedPos == strPos && jjmatchedKind > strKind)
      jjmatchedKind = strKind;

   return toRet;
}
/**
 * Appends a state to the list being built unless jjrounds shows it was already added this round.
 * Without the check, a state reached by two paths would be processed twice for the next character.
 */
private final void jjCheckNAdd(int state)
{
   if (jjrounds[state] != jjround)
   {
      jjstateSet[jjnewStateCnt++] = state;
      jjrounds[state] = jjround;
   }
}
/**
 * Appends jjnextStates[start] through jjnextStates[end], both ends inclusive, without the
 * duplicate check. Because it is a do-while, start == end adds exactly one state.
 */
private final void jjAddStates(int start, int end)
{
   do {
      jjstateSet[jjnewStateCnt++] = jjnextStates[start];
   } while (start++ != end);
}
private final void jjCheckNAddTwoStates(int state1, int state2)
{
   jjCheckNAdd(state1);
   jjCheckNAdd(state2);
}

/**
 * Same inclusive range as jjAddStates, but through jjCheckNAdd. Example: jjCheckNAddStates(20, 22)
 * adds jjnextStates[20..22] = 1, 2, 4, the three states that continue a '--' comment.
 */
private final void jjCheckNAddStates(int start, int end)
{
   do {
      jjCheckNAdd(jjnextStates[start]);
   } while (start++ != end);
}
/**
 * Each jjbitVec table holds 256 bits as four longs. A byte value v is tested at word v >> 6, bit v
 * & 63, and the jjCanMove methods pick the table by high byte.
 */
static final long[] jjbitVec0 = {
   0xfffffffffffffffeL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL
};
static final long[] jjbitVec2 = {
   0x0L, 0x0L, 0xffffffffffffffffL, 0xffffffffffffffffL
};
static final long[] jjbitVec3 = {
   2301339413881290750L, -16384L, 4294967295L, 1585267068834414592L
};
static final long[] jjbitVec4 = {
   0L, 0L, 891778696917024768L, -36028797027352577L
};
static final long[] jjbitVec5 = {
   0L, -1L, -1L, -1L
};
static final long[] jjbitVec6 = {
   -1L, -1L, 65535L, 0L
};
static final long[] jjbitVec7 = {
   -1L, -1L, 0L, 0L
};
static final long[] jjbitVec8 = {
   70368744177663L, 0L, 0L, 0L
};
static final long[] jjbitVec9 = {
   9187341038681325695L, -37L, -1L, -1L
};
static final long[] jjbitVec10 = {
   -1L, -1L, -1L, 4611404543467454463L
};
static final long[] jjbitVec11 = {
   0L, -281474976710656L, -1L, 2305843009213693951L
};
static final long[] jjbitVec12 = {
   -8646911286698835968L, -6442450945L, Long.MAX_VALUE, 486341884L
};
static final long[] jjbitVec13 = {
   0L, 0L, 1111329178751336448L, -36028797027352577L
};
static final long[] jjbitVec14 = {
   0L, 283726776524341248L, 1023L, 0L
};
static final long[] jjbitVec15 = {
   0L, 2194728288256L, 0L, 4398046511104L
};
static final long[] jjbitVec16 = {
   4393751543808L, 0L, 0L, 0L
};
static final long[] jjbitVec17 = {
   0L, 0L, 0L, 4393818587136L
};
static final long[] jjbitVec18 = {
   1023L, 0L, 0L, 67043328L
};
static final long[] jjbitVec19 = {
   0L, 67043328L, 0L, 0L
};
static final long[] jjbitVec20 = {
   0L, 0L, 0L, 287948901175001088L
};
static final long[] jjbitVec21 = {
   -8646911286631792640L, -6442450945L, Long.MAX_VALUE, 486341884L
};
/**
 * Flattened lists of follow-up states, addressed by inclusive index ranges. For example, 11–14 is
 * the name continuation 72, 73, 77, 81, and 17–19 is the string start 12, 14, 16.
 */
static final int[] jjnextStates = {
   56, 57, 58, 63, 64, 67, 68, 83, 80, 84, 85, 72, 73, 77, 81, 44, 
   49, 12, 14, 16, 1, 2, 4, 14, 15, 16, 45, 46, 48, 52, 54, 72, 
   73, 77, 74, 78, 73, 75, 77, 37, 42, 24, 29, 9, 10, 61, 62, 65, 
   66, 69, 70, 84, 85, 
};
/**
 * Class used for comment and string bodies. For high byte 0, only low bytes 128–255 pass
 * (jjbitVec2 words 2 and 3). Every other high byte has its bit set in jjbitVec0, so every
 * character from 128 up passes.
 */
private static final boolean jjCanMove_0(int hiByte, int i1, int i2, long l1, long l2)
{
   switch(hiByte)
   {
      case 0:
         return ((jjbitVec2[i2] & l2) != 0L);
      default :
         if ((jjbitVec0[i1] & l1) != 0L)
            return true;
         return false;
   }
}
/**
 * Class for the first character of a name above 127. The listed high bytes have their own low-byte
 * table; for any other high byte, the whole 256-character block is accepted or rejected through
 * jjbitVec3.
 */
private static final boolean jjCanMove_1(int hiByte, int i1, int i2, long l1, long l2)
{
   switch(hiByte)
   {
      case 0:
         return ((jjbitVec4[i2] & l2) != 0L);
      case 48:
         return ((jjbitVec5[i2] & l2) != 0L);
      case 49:
         return ((jjbitVec6[i2] & l2) != 0L);
      case 51:
         return ((jjbitVec7[i2] & l2) != 0L);
      case 61:
         return ((jjbitVec8[i2] & l2) != 0L);
      case 251:
         return ((jjbitVec9[i2] & l2) != 0L);
      case 253:
         return ((jjbitVec10[i2] & l2) != 0L);
      case 254:
         return ((jjbitVec11[i2] & l2) != 0L);
      case 255:
         return ((jjbitVec12[i2] & l2) != 0L);
      default :
         if ((jjbitVec3[i1] & l1) != 0L)
            return true;
         return false;
   }
}
/**
 * Class for later name characters and quoted bodies. It adds low-byte tables for more high bytes
 * than jjCanMove_1 and uses jjbitVec13 and jjbitVec21 where jjCanMove_1 uses jjbitVec4 and
 * jjbitVec12.
 */
private static final boolean jjCanMove_2(int hiByte, int i1, int i2, long l1, long l2)
{
   switch(hiByte)
   {
      case 0:
         return ((jjbitVec13[i2] & l2) != 0L);
      case 32:
         return ((jjbitVec14[i2] & l2) != 0L);
      case 36:
         return ((jjbitVec15[i2] & l2) != 0L);
      case 48:
         return ((jjbitVec5[i2] & l2) != 0L);
      case 49:
         return ((jjbitVec6[i2] & l2) != 0L);
      case 51:
         return ((jjbitVec7[i2] & l2) != 0L);
      case 61:
         return ((jjbitVec8[i2] & l2) != 0L);
      case 166:
         return ((jjbitVec16[i2] & l2) != 0L);
      case 168:
         return ((jjbitVec17[i2] & l2) != 0L);
      case 169:
         return ((jjbitVec18[i2] & l2) != 0L);
      case 170:
         return ((jjbitVec19[i2] & l2) != 0L);
      case 171:
         return ((jjbitVec20[i2] & l2) != 0L);
      case 251:
         return ((jjbitVec9[i2] & l2) != 0L);
      case 253:
         return ((jjbitVec10[i2] & l2) != 0L);
      case 254:
         return ((jjbitVec11[i2] & l2) != 0L);
      case 255:
         return ((jjbitVec21[i2] & l2) != 0L);
      default :
         if ((jjbitVec3[i1] & l1) != 0L)
            return true;
         return false;
   }
}

/** Token literal values. */
public static final String[] jjstrLiteralImages = {
"", null, null, null, null, null, null, null, null, null, null, null, null, 
null, null, null, null, null, null, null, null, null, null, null, null, null, 
null, null, null, null, null, null, null, null, null, null, null, null, null, 
null, "\50", "\51", null, null, null, null, null, null, null, 
null, null, null, null, null, null, null, null, null, null, null, null, null, 
null, null, null, null, null, null, null, null, null, null, null, null, null, 
null, null, null, null, null, null, null, null, null, null, null, null, null, 
"\73", "\124\117", "\164\157", "\54", "\75", "\52", "\53", "\55", 
"\174\174", "\136", "\46", "\174", "\57", "\45", "\76", "\76\75", "\74\75", "\74", 
"\41\75", "\74\76", "\77", };
/**
 * Only one lexical state exists, which is why SwitchTo accepts nothing but 0.
 */
public static final String[] lexStateNames = {
   "DEFAULT", 
};
/**
 * One bit per kind: kind >> 6 picks the word and kind & 63 the bit, and a kind whose bit is clear
 * is matched but not returned. In word 0, bits 1–7 are clear, so whitespace kinds 1–4 and comment
 * kinds 5–7 are skipped; bit 0 is set, so the end-of-input kind 0 is returned.
 */
static final long[] jjtoToken = {
   0xffffffffffffff01L, 0x1fffff3dffffL, 
};
static final long[] jjtoSkip = {
   0xfeL, 0x0L, 
};
/**
 * Source of characters. BeginToken marks a token start, readChar and backup move within the text
 * read, and GetImage supplies the token text once backups have trimmed the stream to the match.
 */
protected SimpleCharStream input_stream;
/**
 * Per-state stamp of the last round that added the state, compared with jjround by jjCheckNAdd.
 */
private final int[] jjrounds = new int[86];
/**
 * Two halves of 86 slots: one holds the states active on the current character, the other collects
 * those for the next.
 */
private final int[] jjstateSet = new int[2 * 86];
/**
 * The character last read. Every matching level overwrites it before switching on it.
 */
protected char curChar;
/**
 * Rounds are not reset here. jjround and jjrounds start at 0, and the first ++jjround makes the
 * round 1, so no state counts as already added.
 */
public uqlTokenManager(SimpleCharStream stream){
   input_stream = stream;
}
/**
 * Any lexical state but 0 makes SwitchTo throw, after the stream has already been stored.
 */
public uqlTokenManager(SimpleCharStream stream, int lexState){
   this(stream);
   SwitchTo(lexState);
}
/**
 * Lets one instance scan a new stream. It clears the list counter and match position, returns to
 * the default state, and resets round stamps so stale stamps from the old stream cannot block
 * states.
 */
public void ReInit(SimpleCharStream stream)
{
   jjnewStateCnt = 0;
   jjmatchedPos = 0;
   curLexState = defaultLexState;
   input_stream = stream;
   ReInitRounds();
}
private final void ReInitRounds()
{
   int i;
   // jjround starts one above the value written into every jjrounds slot, so after the reset no
   // state looks added in the current round. Starting near Integer.MIN_VALUE gives the counter
   // almost the whole int range before the next reset.
   jjround = 0x80000001;
   for (i = 86; i-- > 0;)
      jjrounds[i] = 0x80000000;
}
public void ReInit(SimpleCharStream stream, int lexState)
{
   ReInit(stream);
   SwitchTo(lexState);
}
public void SwitchTo(int lexState)
{
   // The range check admits only 0. An invalid value throws TokenMgrError and curLexState keeps
   // its old value.
   if (lexState >= 1 || lexState < 0)
      throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", 2);
   else
      curLexState = lexState;
}

/**
 * Builds the Token for jjmatchedKind. Line and column come from the stream's begin and end, so
 * this must run after getNextToken's backup has trimmed the stream to the match.
 */
protected Token jjFillToken()
{
   final Token t;
   final String curTokenImage;
   final int beginLine;
   final int endLine;
   final int beginColumn;
   final int endColumn;
   // A kind with a non-null entry always has the same text and uses that string. Null entries,
   // used for names, numbers and strings, take the text from the stream instead.
   String im = jjstrLiteralImages[jjmatchedKind];
   curTokenImage = (im == null) ? input_stream.GetImage() : im;
   beginLine = input_stream.getBeginLine();
   beginColumn = input_stream.getBeginColumn();
   endLine = input_stream.getEndLine();
   endColumn = input_stream.getEndColumn();
   t = Token.newToken(jjmatchedKind, curTokenImage);

   t.beginLine = beginLine;
   t.endLine = endLine;
   t.beginColumn = beginColumn;
   t.endColumn = endColumn;

   return t;
}

int curLexState = 0;
int defaultLexState = 0;
/**
 * Next free slot in jjstateSet while the NFA builds the state list for the next character.
 */
int jjnewStateCnt;
int jjround;
/**
 * Index within the token of the last character of the best match so far; the match length is
 * jjmatchedPos + 1.
 */
int jjmatchedPos;
/**
 * Kind of the best match so far. It holds 0x7fffffff while nothing has matched.
 */
int jjmatchedKind;

/**
 * Returns the next token that counts, skipping whitespace and comments in a loop. Each pass marks
 * a token start, runs the literal levels and the NFA, trims the stream back to the longest match,
 * and then either returns a Token or loops for a skipped kind. With no match it throws
 * TokenMgrError with the position and the text read so far.
 */
public Token getNextToken() 
{
  Token matchedToken;
  int curPos = 0;

  EOFLoop :
  for (;;)
  {   
   try   
   {     
      // BeginToken reads the first character and marks where the token text starts. An IOException
      // here means no input is left, and kind 0 is returned as the end-of-input token.
      curChar = input_stream.BeginToken();
   }     
   catch(IOException e)
   {        
      jjmatchedKind = 0;
      matchedToken = jjFillToken();
      return matchedToken;
   }
   // Reset before matching, so the check below can tell whether the literal levels or the NFA
   // accepted anything.
   jjmatchedKind = 0x7fffffff;
   jjmatchedPos = 0;
   // The result is how many characters were read from the token start, which is often more than
   // the match covers.
   curPos = jjMoveStringLiteralDfa0_0();
   if (jjmatchedKind != 0x7fffffff)
   {
      // Pushes back the characters read past the match. Example: for "<x", kind 105 is recorded at
      // position 0 and 2 is returned, so one character, the 'x', is backed up and starts the next
      // token.
      if (jjmatchedPos + 1 < curPos)
         input_stream.backup(curPos - jjmatchedPos - 1);
      // A set bit means a real token. A clear bit means a skipped kind, and the loop then starts a
      // new token right after it.
      if ((jjtoToken[jjmatchedKind >> 6] & (1L << (jjmatchedKind & 077))) != 0L)
      {
         matchedToken = jjFillToken();
         return matchedToken;
      }
      else
      {
         continue EOFLoop;
      }
   }
   // Nothing matched. The error position starts at the stream's current end line and column.
   int error_line = input_stream.getEndLine();
   int error_column = input_stream.getEndColumn();
   String error_after = null;
   boolean EOFSeen = false;
   // Probes one character ahead and steps back, to learn whether input ends right after the
   // character that failed.
   try { input_stream.readChar(); input_stream.backup(1); }
   catch (IOException e1) {
      EOFSeen = true;
      // At end of input, text read before the failure is reported only if more than one character
      // was read. A failing line break moves the position to column 0 of the next line; any other
      // character advances the column by one.
      error_after = curPos <= 1 ? "" : input_stream.GetImage();
      if (curChar == '\n' || curChar == '\r') {
         error_line++;
         error_column = 0;
      }
      else
         error_column++;
   }
   if (!EOFSeen) {
      input_stream.backup(1);
      error_after = curPos <= 1 ? "" : input_stream.GetImage();
   }
   // The error carries whether input ended, the lexical state, the position, the preceding text
   // and the offending character.
   throw new TokenMgrError(EOFSeen, curLexState, error_line, error_column, error_after, curChar, 0);
  }
}

}

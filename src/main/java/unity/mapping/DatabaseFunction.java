/*
 * Describes how one function is rendered for a given database and expands its expression template
 * into query text. generate(LQNode) renders each child to SQL, and generatePig renders each child
 * as Pig. The static generate then resolves #SWITCH[...][...][...]# blocks and passes the text to
 * replaceParameters, which swaps ?-placeholders for child text and expands #...# repetition
 * segments. importXML supplies the template, id, name and other fields; the owning Database
 * supplies only the first half of getKey.
 */
package unity.mapping;

import java.util.ArrayList;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;
import unity.engine.Relation;
import unity.query.LQIntervalExpr;
import unity.query.LQNode;
import unity.util.StringFunc;

/** Data of the specific function. Contains the syntax to generate the sql
 * 
 */

public class DatabaseFunction {

  /**
   * Row id from the Id element. It is separate from unityId, which getKey uses.
   */
  private int id;
  private int unityId;
  private String name;
  private String signature;
  private String exprText;
  private String description;
  /**
   * Filled from the Params element; stays null when that element is absent.
   */
  private ArrayList<FunctionParam> param;
  private int returnType;

  /**
   * Owning dialect; it must be non-null for getKey.
   */
  private Database db;
  private boolean supported;

  public DatabaseFunction(Database db) {
    this.db = db;
  }

  public String getKey() {
    // Joins the dialect id and the unity id, so dialect 3 and unity id 12 give "3-12".
    return db.getDatabaseId() + "-" + unityId; 
  }


  /**
   * Edits sb in place in two passes. The first pass replaces ?-placeholders: ?1 to ?9 take the
   * matching child SQL, ?p the child count, ?o the count modulo 2 and ?z the last child. A
   * lowercase letter before a digit modifies that placeholder (?s1 gives an interval as a
   * timestamp, ?n1 the child without quotes), and other lone lowercase letters are removed. The
   * second pass expands #...# segments that hold ?* into one copy per child after the highest
   * index used.
   */
  public static void replaceParameters(StringBuffer sb, LQNode childrenNode, ArrayList<String> childrenSQL) {
    int cursor = 0;
    int advance = 0;
    // Highest digit index seen, counting indexes beyond the child count; the # expansion starts at
    // the child after it.
    int maxIndexUsed = 0;
    char auxChar = ' ';
    cursor = sb.indexOf("?");
    while (cursor >= 0) {
      // Only one digit is read after the '?' or the letter, so at most nine children can be
      // addressed directly.
      char curChar = sb.charAt(cursor + 1);
      int replaceLen = 2;
      if (curChar >= 'a' && curChar <= 'z') {
        if ((cursor + 2 < sb.length()) && Character.isDigit(sb.charAt(cursor + 2))) {
          auxChar = curChar;
          curChar = sb.charAt(cursor + 2);
          ++replaceLen;
        }
        else {
          String replaceText = "";
          if (curChar == 'p') //p: parameter count
            replaceText = childrenSQL.size() + "";
          else if (curChar == 'o') //o: parity of parameter count
            replaceText = (childrenSQL.size() % 2) + "";
          if (curChar == 'z') //z: last parameter
            replaceText = childrenSQL.get(childrenSQL.size() - 1);
          // Moving the cursor past the inserted text, here and for child text below, stops a '?'
          // inside a child's SQL from being read as a placeholder.
          advance = replaceText.length();
          sb.replace(cursor, cursor + replaceLen, replaceText);
        }
      }
      if (curChar >= '0' && curChar <= '9') {
        int i = Integer.parseInt("" + curChar);	  
        if (i > maxIndexUsed)
          maxIndexUsed = i;
        // A missing child drops its placeholder, plus a comma before it and the whitespace in
        // between, so "f(?1, ?2)" with the single child x becomes "f(x)".
        if (i > childrenSQL.size()) {
          //There is no child node to match this request
          sb.replace(cursor, cursor + replaceLen, "");
          auxChar = ' ';
          int preParamRead = cursor - 1;
          while(preParamRead >= 0) {
            char preCurChar = sb.charAt(preParamRead);
            if (Character.isWhitespace(preCurChar)) {
              --preParamRead;
              continue;
            }
            else if (preCurChar == ',') {
              sb.replace(preParamRead, cursor, "");
            }
            break;
          }
          advance = 0;
          cursor = sb.indexOf("?", cursor + advance);
          continue;
        }
        String childString = childrenSQL.get(i - 1);
        if (auxChar != ' ') {
          // ?s uses the timestamp form only when the child node is an LQIntervalExpr; otherwise
          // the child's plain SQL stays.
          if (auxChar == 's') { //s: interval as timestamp
            LQNode curChildNode = childrenNode.getChild(i - 1);
            if (curChildNode instanceof LQIntervalExpr) {
              childString = ((LQIntervalExpr)curChildNode).toTimestampString();
            }
          } else if (auxChar == 'n') { //n: parameter without quotes
            childString = StringFunc.removeQuotes(childString);
          }				  
          auxChar = ' ';
        }
        String replaceText = childString;
        advance = replaceText.length();
        sb.replace(cursor, cursor + replaceLen, replaceText);
      } else if (curChar == '*') { //short for all arguments
        // ?* is left in place for the # segment pass below; advancing by one moves past the '?'.
        advance = 1; //Not writing a number
      } else if (curChar < 'a' || curChar > 'z') {
        // Any other character after '?' keeps the '?' as literal text.
        advance = 1;
      }
      cursor = sb.indexOf("?", cursor + advance);
    }
    int paramStart = findParam(sb, 0);
    int paramEnd;
    while (paramStart >= 0) {
      // A doubled ## is stepped over and stays in the text.
      if (sb.charAt(paramStart + 1) == '#') { //Skip double #
        paramStart = findParam(sb, paramStart + 2);
        continue;                    
      }
      paramEnd = findParam(sb, paramStart + 1); //Find the next and treat this until end
      if (paramEnd < 0) //No closing #
        break;
      String stuffInBetween = sb.substring(paramStart + 1, paramEnd);
      // Pair form: the segment template is copied for each remaining pair of children, with ?*1
      // taking the first child and ?*2 the second. With highest index 1 and five children, copies
      // for children 2 and 3 and then 4 and 5 are inserted; a single leftover child gets no copy.
      if (stuffInBetween.contains("?*2")) { //repeat for each remaining pair of parameters
        String paramString = 
            sb.substring(paramStart + 1, sb.indexOf("#", paramStart + 2));
        sb.delete(paramStart, paramEnd + 1);
        int paramIndex = maxIndexUsed + 1;
        while (paramIndex + 1 <= childrenSQL.size()) {
          String param1 = childrenSQL.get(paramIndex - 1);
          String param2 = childrenSQL.get(paramIndex);
          paramIndex += 2;
          StringBuffer sb2 = new StringBuffer(paramString);
          int paramLoc1 = sb2.indexOf("?*1");
          sb2.replace(paramLoc1, paramLoc1 + 3, param1);
          int paramLoc2 = sb2.indexOf("?*2");
          sb2.replace(paramLoc2, paramLoc2 + 3, param2);
          sb.insert(paramStart, sb2.toString());
          paramStart += sb2.length();
        }
      }
      else if (stuffInBetween.contains("?*")) { //do once for every parameter beyond the number here
        // Single form: the text before ?* becomes a prefix and the text after it, up to the
        // closing #, a suffix, wrapped around each child after the highest index. "f(?1#, ?*#)"
        // with children a, b, c becomes "f(a, b, c)"; with no further children the segment simply
        // disappears.
        int astLoc = sb.indexOf("?*");
        String subParamStringStart = 
            sb.substring(paramStart + 1, astLoc);
        String subParamStringEnd = 
            sb.substring(astLoc + 2, sb.indexOf("#", astLoc));
        sb.delete(paramStart, paramEnd + 1);
        int paramIndex = maxIndexUsed + 1;
        while (paramIndex <= childrenSQL.size()) {
          String paramValue = childrenSQL.get(paramIndex - 1);
          String paramString = subParamStringStart + paramValue + subParamStringEnd;
          sb.insert(paramStart, paramString);
          paramStart += paramString.length();
          paramIndex++;
        }
      }
      // Segments that hold no ?* are left unchanged, # signs included.
      paramStart = findParam(sb, paramEnd + 1);
    }
  }

  private static int findParam (StringBuffer sb, int startPos) {
    int paramStart = sb.indexOf("#", startPos);
    return paramStart;
  }

  /**
   * Expects items written as "a || b", with a character before each "||" that is cut along with
   * the separator; each item is then trimmed, so "0 || 1" gives [0, 1]. Text with no "||" gives a
   * one-item list.
   */
  public static ArrayList<String> parseArray (String array) {
    ArrayList<String> outputList = new ArrayList<String> (10);
    String tmpArray = array;
    int index = tmpArray.indexOf("||");
    while (index >= 0) {
      String curItem = 
          tmpArray.substring(0, index - 1).trim();
      tmpArray = tmpArray.substring(index + 2);
      outputList.add(curItem);
      index = tmpArray.indexOf("||");
    }
    outputList.add(tmpArray.trim());    
    return outputList;
  }

  /**
   * First resolves each #...SWITCH[pred][cases][results]# block, then runs replaceParameters over
   * the whole text. The predicate is expanded on its own and compared exactly with each case; the
   * result at the first matching position replaces the block, and with no match the block becomes
   * empty. For example, #SWITCH[?o][0 || 1][EVEN || ODD]# with three children gives ODD.
   */
  public static String generate(String textToProcess, LQNode childrenNode,
      ArrayList<String> childrenSQL) {
    StringBuffer output = new StringBuffer(100);
    output.append(textToProcess);
    int cursor = 0;
    cursor = output.indexOf("#");
    while (cursor >= 0) {
      int cursorEnd = output.indexOf("#", cursor + 1);
      if (cursorEnd < 0) {
        break;
      }
      String curCommand = output.substring(cursor + 1, cursorEnd);
      // Only a # pair whose text contains SWITCH is handled here; other pairs are passed over, so
      // replaceParameters can expand them afterwards.
      if (curCommand.contains("SWITCH")) {
        curCommand = output.substring(cursor + 1);
        int startPred = curCommand.indexOf('[');
        int endPred = curCommand.indexOf(']', startPred);
        StringBuffer predExpr = 
            new StringBuffer(curCommand.substring(startPred + 1, endPred));
        startPred = curCommand.indexOf('[', endPred);
        endPred = curCommand.indexOf(']', startPred);
        String cases = curCommand.substring(startPred + 1, endPred);
        startPred = curCommand.indexOf('[', endPred);
        endPred = curCommand.indexOf(']', startPred);
        String results = curCommand.substring(startPred + 1, endPred);

        // endPred is relative to curCommand, so it is offset by the command start in output.
        cursorEnd = output.indexOf("#", cursor + 1 + endPred);
        // Removes the whole block, from its opening # to the # after the third ']', and the chosen
        // result is then inserted at the same spot.
        output.delete(cursor, cursorEnd + 1);
        // The predicate is expanded by itself, so placeholders such as ?o or ?1 become text that
        // can be compared with the case strings.
        replaceParameters(predExpr, childrenNode, childrenSQL);
        ArrayList<String> caseList = parseArray(cases);
        String predExprString = predExpr.toString();
        String newText = "";
        for (int i = 0; i < caseList.size(); i++) {
          if (predExprString.equals(caseList.get(i))) {
            ArrayList<String> resultList = parseArray(results);
            newText = resultList.get(i);
            break;
          }
        }
        output.insert(cursor, newText);
      }
      cursor = output.indexOf("#", cursorEnd + 1);
    }
    // Runs after every SWITCH block has been replaced, so placeholders inside a chosen result are
    // still expanded.
    replaceParameters(output, childrenNode, childrenSQL);
    return output.toString();
  }
  public int getId() {
    return id;
  }
  public String getName() {
    return name;
  }
  public String getDescription() {
    return description;
  }
  public int getReturnType() {
    return returnType;
  }
  /**
   * Child SQL is listed in child order, so ?1 refers to child 0.
   */
  public static ArrayList<String> generateChildren(LQNode node) {
    ArrayList<String> children = new ArrayList<String>(node.getNumChildren());
    for (int i = 0; i < node.getNumChildren(); i++) {
      children.add(node.getChild(i).generateSQL());
    }
    return children;
  }
  /**
   * Sets each child's parent to node before asking that child for its Pig text.
   */
  public static ArrayList<String> generateChildrenPig(LQNode node, Relation baseRelation) {
    ArrayList<String> children = new ArrayList<String>(node.getNumChildren());
    for (int i = 0; i < node.getNumChildren(); i++) {
      node.getChild(i).setParent(node);
      children.add(node.getChild(i).generatePig(baseRelation));
    }
    return children;
  }
  
  /**
   * Uses the template read from ExprText, and passes the node itself so ?s placeholders can check
   * each child node's type.
   */
  public String generate(LQNode node) {
    ArrayList<String> children = generateChildren(node);
    return DatabaseFunction.generate(exprText, node, children);
  }
  
  /**
   * Works like generate, except that child text is rendered as Pig against baseRelation.
   */
  public String generatePig(LQNode node, Relation baseRelation) {
    ArrayList<String> children = generateChildrenPig(node, baseRelation);
    return DatabaseFunction.generate(exprText, node, children);
  }
  
  /**
   * Dispatches on element names as Database.importXML does; Supported becomes true only for the
   * value 1.
   */
  public void importXML(Node node) {
    Node tmpNode = node.getFirstChild();
    while (tmpNode != null) {
      String nodeName = tmpNode.getNodeName();
      if (nodeName.equals("Id")) {
        id = CommonMethods.getIntName(tmpNode);
      }
      else if (nodeName.equals("UnityId")) {
        unityId = CommonMethods.getIntName(tmpNode);
      }
      else if (nodeName.equals("Name")) {
        name = CommonMethods.getName(tmpNode);
      }
      else if (nodeName.equals("Signature")) {
        signature = CommonMethods.getName(tmpNode);
      }
      else if (nodeName.equals("ExprText")) {
        exprText = CommonMethods.getName(tmpNode);
      }
      else if (nodeName.equals("ReturnType")) {
        returnType = CommonMethods.getIntName(tmpNode);
      }
      else if (nodeName.equals("Supported")) {
        supported = CommonMethods.getIntName(tmpNode) == 1;
      }
      else if (nodeName.equals("Desc")) {
        description = CommonMethods.getName(tmpNode);
      }
      else if (nodeName.equals("Params")) {
        Node paramNode = tmpNode.getFirstChild();
        while (paramNode != null) {
          // Each child of Params becomes a FunctionParam without any element-name check, and
          // entries are added to any list built earlier.
          FunctionParam param = new FunctionParam();
          param.importXML(paramNode);
          if (this.param == null)
            this.param = new ArrayList<FunctionParam>();
          this.param.add(param);
          paramNode = paramNode.getNextSibling();
        }
      }
      tmpNode = tmpNode.getNextSibling();
    }
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public String getExprText() {
    return exprText;
  }

  public void setExprText(String exprText) {
    this.exprText = exprText;
  }



  public boolean isSupported() {
    return supported;
  }

  public void setSupported(boolean supported) {
    this.supported = supported;
  }
}

/*
 * Rewrites text by regular expression in two ways. findAndReplace either applies a fixed
 * replacement to every match or, when a script is present, asks a JavaScript matchAndReplace
 * function for each match's new text. findAndAddClass rebuilds matched JSP form: tags or plain
 * HTML tags so their class or cssClass value starts with form-control, choosing a helper by the
 * tag text in group 1. If a helper fails, findAndAddClass logs the pattern and file and returns
 * the content unchanged.
 */
package com.bratezo.regex;

import com.bratezo.input.PatternReplacementObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class PatternFindReplaceCallbackHandler {
	private static PatternFindReplaceCallbackHandler patternFindReplaceCallbackHandler;
	private static ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
	/**
	 * One engine shared by all calls; scripts define their functions in its single global scope,
	 * and runScript evaluates the script again before each call.
	 */
	private static ScriptEngine nashorn = scriptEngineManager.getEngineByName("nashorn");
	
	public static String findAndReplace(String content, Pattern pattern, PatternReplacementObject patternReplacementObject) {
		// A non-null script takes priority, and the replacement text is then ignored.
		if(patternReplacementObject.getScript() != null) {
			return runScript(content,pattern,patternReplacementObject,patternReplacementObject.getScript());
		}
		Matcher matcher = pattern.matcher(content);
		// Trimmed before use; Matcher reads $n as a group reference and backslash as an escape, so
		// pattern (\w+)@ with replacement $1 at turns bob@ into bob at.
		String replacement = patternReplacementObject.getReplacement().trim();
		content = matcher.replaceAll(replacement);
		return content;
	}

	// The script is expected to define matchAndReplace(matchedString, subGroups) returning the replacement text
	private static String runScript(String content, Pattern pattern, PatternReplacementObject patternReplacementObject, String script) {
		Matcher matcher = pattern.matcher(content);
		StringBuffer fileContent = new StringBuffer();
		boolean found = false;
		while(matcher.find()) {
			found = true;
			String evaluatedValue = matcher.group();
			try {
				String matchedString = matcher.group();
				int groupCount = matcher.groupCount();
				// Holds groups 1..n only; group 0 goes separately as matchedString, and a group
				// that took no part in the match is null.
				String[] subGroups = new String[groupCount];
				for(int i = 0 ; i < groupCount; i++) {
					subGroups[i] = matcher.group(i+1);
				}
				nashorn.eval(script);
				evaluatedValue = (String) ((Invocable) nashorn).invokeFunction("matchAndReplace",
						 matchedString, subGroups);
			} catch (ScriptException e) {
				// On a script error the match keeps its original text, because evaluatedValue was
				// preset to it.
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			// quoteReplacement makes any $ or backslash in the script's result literal text.
			matcher.appendReplacement(fileContent, Matcher.quoteReplacement(evaluatedValue));
		}
		if(found) {
			// appendTail adds the text after the last match; without it the result would end at
			// that match.
			matcher.appendTail(fileContent);
			return fileContent.toString();	
		}
		return content;
	}

	public static String findAndAddClass(String content, PatternProcessingVO patternProcessingVo,
			Pattern pattern, PatternReplacementObject patternReplacementObject) {
		// The pattern must capture the tag opening in group 1 and its attributes in group 2. The
		// closing part comes from group 4, or from group 6 for plain input tags, and the rebuilt
		// text replaces the whole match.
		Matcher matcher = pattern.matcher(content);
		StringBuffer fileContent = new StringBuffer();
		boolean found = false;
		while(matcher.find()) {
			found = true;
			String inputEl = matcher.group(1);
			try {
				// The form: variants are tested before the plain names because form:input also
				// contains input.
				if(inputEl.contains("form:input")) {
					inputEl = addClassToFormInput(inputEl,matcher,patternProcessingVo,pattern);
				}
				else if(inputEl.contains("input")) {
					inputEl = addClassToHtmlInput(inputEl,matcher,patternProcessingVo,pattern);					
				}
				else if(inputEl.contains("form:textarea")) {
					Pattern classAttr = Pattern.compile("(cssClass[\\s]*=[\\s]*)");
					Pattern p = Pattern.compile("(cssClass[\\s]*=[\\s]*['\"])([^'\"]*['\"])");
					// Group 3 of quotePattern is the quote of the first listed attribute, reused
					// for a new cssClass.
					Pattern quotePattern = Pattern.compile("((id|cssClass|path|spellcheck|name|maxlength|rows|placeholder|disabled|readonly|tabindex|onchange)[\\s]*=[\\s]*)(['\"])");
					inputEl = addClassToTag(inputEl,matcher,patternProcessingVo,pattern,classAttr, p, quotePattern);
				}
				else if(inputEl.contains("textarea")) {
					Pattern classAttr = Pattern.compile("(class[\\s]*=[\\s]*)");
					Pattern p = Pattern.compile("(class[\\s]*=[\\s]*['\"])([^'\"]*['\"])");
					Pattern quotePattern = Pattern.compile("((id|class|name|maxlength|spellcheck|rows|placeholder|disabled|readonly|tabindex|onchange)[\\s]*=[\\s]*)(['\"])");
					inputEl = addClassToTag(inputEl,matcher,patternProcessingVo,pattern,classAttr, p,quotePattern);
				}
				else if(inputEl.contains("form:select")) {
					Pattern classAttr = Pattern.compile("(cssClass[\\s]*=[\\s]*)");
					Pattern p = Pattern.compile("(cssClass[\\s]*=[\\s]*['\"])([^'\"]*['\"])");
					Pattern quotePattern = Pattern.compile("((id|cssClass|path|spellcheck|name|maxlength|rows|placeholder|disabled|readonly|tabindex|onchange)[\\s]*=[\\s]*)(['\"])");
					inputEl = addClassToTag(inputEl,matcher,patternProcessingVo,pattern,classAttr, p,quotePattern);
				}
				else if(inputEl.contains("select")) {
					Pattern classAttr = Pattern.compile("(class[\\s]*=[\\s]*)");
					Pattern p = Pattern.compile("(class[\\s]*=[\\s]*['\"])([^'\"]*['\"])");
					Pattern quotePattern = Pattern.compile("((id|class|name|maxlength|spellcheck|rows|placeholder|disabled|readonly|tabindex|onchange)[\\s]*=[\\s]*)(['\"])");
					inputEl = addClassToTag(inputEl,matcher,patternProcessingVo,pattern,classAttr, p,quotePattern);
				}

			} catch (Exception e) {
				// Any exception ends the whole call and returns the original content, so
				// replacements already built for earlier matches are dropped.
				patternProcessingVo.getLog().append("\n could not understood subject content for pattern " + pattern + " in file " + patternProcessingVo.getCurrentFileName());
				e.printStackTrace();
				return content;
			}
			matcher.appendReplacement(fileContent, Matcher.quoteReplacement(inputEl));			
		}
		if(found) {
			matcher.appendTail(fileContent);
			return fileContent.toString();	
		}
		return content;
	}

	private static String addClassToTag(String inputEl, Matcher matcher, PatternProcessingVO patternProcessingVo,
			Pattern pattern, Pattern classAttr, Pattern p, Pattern quotePattern) throws Exception {
		String attrPart = matcher.group(2);

		Matcher classMatcher = p.matcher(attrPart);
		Matcher classAttrMatcher = classAttr.matcher(attrPart);
		boolean isClassAttrFound = classAttrMatcher.find();
		boolean isClassfound = classMatcher.find();
		// A class attribute whose value is not quoted, such as cssClass=foo, cannot be extended,
		// so the tag is refused.
		if(isClassAttrFound && !isClassfound) {
			patternProcessingVo.getLog().append("\n could not understood subject content for pattern " + pattern + " in file " + patternProcessingVo.getCurrentFileName());
			throw new Exception();	
		}
		if(isClassfound) {
				// Prefixes each existing value, so cssClass="btn" becomes cssClass="form-control
				// btn".
				attrPart =classMatcher.replaceAll("$1form-control $2");
				inputEl += attrPart + matcher.group(4); 
			} else {
				// Without a class attribute, a new one goes first, using the quote of the first
				// listed attribute: id='x' yields class='form-control ' before id='x', and form:
				// tags get cssClass instead.
				String quote = getQuoteByPattern(attrPart, quotePattern,3);
				attrPart = " " + (inputEl.contains("form:") ? "cssClass" : "class") + "="+quote+"form-control "+quote+" " + attrPart;
				inputEl += attrPart + matcher.group(4); 				
			}
		return inputEl;
	}

	/**
	 * Returns the requested group of the first match, or throws so that the caller gives up on the
	 * content.
	 */
	private static String getQuoteByPattern(String attrPart, Pattern pattern, int groupNumber) throws Exception {
		Matcher matcher = pattern.matcher(attrPart);
		if(matcher.find()) {
			return matcher.group(groupNumber);
		}
		throw new Exception();
	}

	private static String addClassToHtmlInput(String inputEl, Matcher matcher, PatternProcessingVO patternProcessingVo,
			Pattern pattern) throws Exception {
		// Follows the steps of addClassToTag for plain input tags, but the closing part comes from
		// group 6 and the quote comes from the type attribute.
		String attrPart = matcher.group(2);
		Pattern classAttr = Pattern.compile("(class[\\s]*=[\\s]*)");
		Pattern p = Pattern.compile("(class[\\s]*=[\\s]*['\"])([^'\"]*['\"])");
		Matcher classMatcher = p.matcher(attrPart);
		Matcher classAttrMatcher = classAttr.matcher(attrPart);
		boolean isClassAttrFound = classAttrMatcher.find();
		boolean isClassfound = classMatcher.find();
		if(isClassAttrFound && !isClassfound) {
			throw new Exception();	
		}
		if(isClassfound) {
				attrPart =classMatcher.replaceAll("$1form-control $2");
				inputEl += attrPart + matcher.group(6); 
			} else {
				// Only types text, email, number, password, search, tel or time yield a quote; for
				// any other type getQuote throws.
				String quote = getQuote(attrPart);
				attrPart = " class="+quote+"form-control "+quote+" " + attrPart;
				inputEl += attrPart + matcher.group(6); 				
			}
		return inputEl;
	}

	private static String addClassToFormInput(String inputEl, Matcher matcher, PatternProcessingVO patternProcessingVo,
			Pattern pattern) throws Exception {
		String attrPart = matcher.group(2);
		Pattern classAttr = Pattern.compile("(cssClass[\\s]*=[\\s]*)");
		Pattern p = Pattern.compile("(cssClass[\\s]*=[\\s]*['\"])([^'\"]*['\"])");

		Matcher classMatcher = p.matcher(attrPart);
		Matcher classAttrMatcher = classAttr.matcher(attrPart);
		boolean isClassAttrFound = classAttrMatcher.find();
		boolean isClassfound = classMatcher.find();
		if(isClassAttrFound && !isClassfound) {
			patternProcessingVo.getLog().append("\n could not understood subject content for pattern " + pattern + " in file " + patternProcessingVo.getCurrentFileName());
			throw new Exception();	
		}
		if(isClassfound) {
				attrPart =classMatcher.replaceAll("$1form-control $2");
				inputEl += attrPart + matcher.group(4); 
			} else {
				String quote = getQuoteForFormTag(attrPart);
				attrPart = " cssClass="+quote+"form-control "+quote+" " + attrPart;
				inputEl += attrPart + matcher.group(4); 				
			}
		return inputEl;		
	}

	private static String getQuoteForFormTag(String attrPart) throws Exception {
		// The quote comes from the earliest listed attribute that has a quoted value; if none is
		// found, the method throws.
		Pattern pattern = Pattern.compile("((id|cssClass|id|path|name|maxlength|placeholder|disabled|readonly|tabindex|onchange)[\\s]*=[\\s]*)(['\"])");
		Matcher matcher = pattern.matcher(attrPart);
		if(matcher.find()) {
			return matcher.group(3);
		}
		throw new Exception();
		
	}

	private static String getQuote(String inputEl) {
		Pattern pattern = Pattern.compile("(type[\\s]*=[\\s]*)(['\"])(text|email|number|password|search|tel|time)");
		Matcher matcher = pattern.matcher(inputEl);				
		// The find() inside this print is what positions the matcher; group(2) then returns the
		// quote, or throws IllegalStateException when no listed type matched.
		System.out.println("is found " + matcher.find() + " input is " + inputEl + " count " + matcher.groupCount() + " pattern " + matcher.pattern().toString());
		return matcher.group(2);
	}
	
	/**
	 * Lazily creates one shared instance under the class lock; the instance holds no state because
	 * every other method is static.
	 */
	public static synchronized PatternFindReplaceCallbackHandler getPatternFindReplaceCallbackHandler() {
		if(patternFindReplaceCallbackHandler == null) 
			patternFindReplaceCallbackHandler = new PatternFindReplaceCallbackHandler();
		return  patternFindReplaceCallbackHandler;
	}
}

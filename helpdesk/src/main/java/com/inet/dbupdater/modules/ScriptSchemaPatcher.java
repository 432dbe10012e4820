package com.inet.dbupdater.modules;

import com.inet.dbupdater.databases.DatabaseInfoFactory;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;
import com.inet.dbupdater.model.NodeWithContent;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.Segment;

/**
 * This Module collects the object names of the database schema and replaces
 * object names in triggers, views, conditions and scripts with the names from
 * the schema. Not tagged object names will be searched directly, tagged object
 * names ({@code $type:name$}) will be replaced too.
 */
public class ScriptSchemaPatcher implements IPatcherModul {

	private static final Logger logger = LogManager.getLogger("DB Updater");

	/**
	 * Populate with the information from the database schema
	 */
	private SearchNode tree = new SearchNode();

	/**
	 * This is the length of the shortest key that is stored in the {@link #tree}.
	 * This number if used as an early out in {@link #getReplacement(char[], int,
	 * int, TAG)}.
	 */
	private int shortestKey = Integer.MAX_VALUE;

	/**
	 * The types of objects that may be used inside a given context
	 */
	private final static HashMap<TAG, Set<TAG>> ALLOWED_CONTEXTS = new HashMap<TAG, Set<TAG>>();

	static {
		// Bodies of views, functions, procedures and triggers may only be rewritten to table
		// names. Conditions may also use view and trigger names.
		addContext(TAG.view, TAG.table);
		addContext(TAG.function, TAG.table);
		addContext(TAG.procedure, TAG.table);
		addContext(TAG.trigger, TAG.table);
		addContext(TAG.condition, TAG.table, TAG.view, TAG.trigger);
	}

	/**
	 * @param context the context
	 * @param allowed the object types allowed in this context
	 */
	private static void addContext(TAG context, TAG... allowed) {
		HashSet<TAG> set = new HashSet<TAG>();
		for (TAG t : allowed) {
			set.add(t);
		}
		ALLOWED_CONTEXTS.put(context, set);
	}

	/**
	 * Check if the element represented by <code>tag</code> is allowed in the given
	 * <code>context</code>
	 *
	 * @param tag     the tag of the element
	 * @param context the context we want to use
	 * @return true if allowed
	 */
	private static boolean isInContext(TAG tag, TAG context) {
		// A null tag or context, or an identical tag, always matches. Contexts without an entry,
		// such as sql or data, accept every type.
		if (tag == null || context == null || tag == context) {
			return true;
		}
		Set<TAG> set = ALLOWED_CONTEXTS.get(context);
		if (set == null || set.contains(tag)) {
			return true;
		}
		return false;
	}

	/**
	 * One entry inside the search tree
	 */
	private static class SearchNode {

		/**
		 * Set only on the node of a key's last letter. A node that is only a prefix of a key keeps
		 * null here.
		 */
		private String replace;

		/**
		 * Stored folded with | 0x20. Zero on the root means the tree is still empty.
		 */
		private char letter;

		private TAG type;

		private SearchNode nextLetter;

		private SearchNode nextEntry;

	}

	/**
	 * Break iterator for SQL.
	 *
	 */
	private static class SQLIterator extends BreakIterator {

		private CharacterIterator it;

		/**
		 * Sorted array of all break chars.
		 */
		private final static char[] BREAK_CHARS = { '\n', '\r', '\t', '.', '`', '"', '\'', ' ', '(', ')', ',' };

		static {
			// Required, because isBreak uses binary search.
			Arrays.sort(BREAK_CHARS);
		}

		private boolean wasBreak = false;

		/**
		 * Check if the given char starts or ends a run of break chars.
		 *
		 * @param c char to check
		 * @return true if c is one of {@link #BREAK_CHARS} and the previous char was
		 *         not, or the other way round
		 */
		private boolean isBreak(char c) {
			boolean isBreak = Arrays.binarySearch(BREAK_CHARS, c) >= 0;
			// True at every switch between word chars and break chars, so a stop falls at both the
			// start and the end of a run. Example "a, b": the stops are at 1 and 3.
			boolean result = isBreak && !wasBreak || !isBreak && wasBreak;
			this.wasBreak = isBreak;
			return result;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int current() {
			return it.getIndex();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int first() {
			it.setIndex(it.getBeginIndex());
			return current();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int following(int offset) {
			it.setIndex(offset);
			return next();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public CharacterIterator getText() {
			return it;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int last() {
			it.setIndex(it.getEndIndex());
			return current();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int next() {
			int before = it.getIndex();
			char c;
			while ((c = it.next()) != CharacterIterator.DONE && !isBreak(c)) {
				// do nothing
			}
			// -1 equals BreakIterator.DONE, which ends the caller's loop.
			if (c == CharacterIterator.DONE) {
				return before < it.getEndIndex() ? it.getEndIndex() : -1;
			}
			return it.getIndex();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int next(int n) {
			boolean forward = n >= 0;
			for (int i = 0; i < Math.abs(n); i++) {
				if (forward) {
					next();
				} else {
					previous();
				}
			}
			return current();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int previous() {
			char c;
			while ((c = it.previous()) != CharacterIterator.DONE && !isBreak(c)) {
				// do nothing
			}
			return it.getIndex();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setText(CharacterIterator newText) {
			this.it = newText;
		}
	}

	@Override
	public Node patchNode(Node node, com.inet.dbupdater.databases.IDatabaseInfos refdb) {
		TAG nodeTag = node.getName();
		// The tree is empty until the first database node fills it. Later database nodes are
		// ignored until clean().
		if (nodeTag == TAG.database && tree.letter == 0) {
			String name = node.getParameter(IDatabaseInfos.DATABASE_PARAM.productname.name());
			int type = refdb.getTypeID();
			// A database whose product name maps to another type than the reference database
			// contributes no names.
			if (name != null && name.length() > 0 && DatabaseInfoFactory.getDatabaseType(name) != type) {
				return node;
			}
			for (Node child : node.getAllChildren()) {
				if (child instanceof ISchemaNode) {
					ISchemaNode sNode = (ISchemaNode) child;
					addKeyWord(sNode.getName(refdb), sNode.getSourceName(refdb), child.getName());
				}
			}
		}
		if (nodeTag == TAG.trigger) // explicit replace in table
		{
			// The trigger's table parameter is rewritten in trigger context, so only table names
			// can replace it.
			String refTable = node.getParameter(IDatabaseInfos.TRIGGER_PARAM.table.name());
			if (refTable != null && refTable.length() > 0) {
				String newTable = findUntaggedNames(refTable, TAG.trigger);
				node.readParameter(IDatabaseInfos.TRIGGER_PARAM.table.name(), newTable);
			}
		}

		// replace all table in script, views, triggers
		if (nodeTag == TAG.condition || nodeTag == TAG.sql || nodeTag == TAG.data || nodeTag == TAG.view
				|| nodeTag == TAG.trigger) {
			String content = node.getContent();
			// Bare names are replaced first, then $type:name$ tags. These tags are assumed to
			// create NodeWithContent nodes.
			content = findUntaggedNames(content, nodeTag);
			content = replaceTags(content);
			((NodeWithContent) node).clearContent();
			((NodeWithContent) node).readString(content);
		}
		return node;
	}

	/**
	 * Find all not tagged object names inside the string <code>content</code> and
	 * replace against the correct name.
	 *
	 * @param content string with object names
	 * @param context the context of the content (in which another object it is
	 *                used, e.g. condition)
	 * @return the content with replaced table names
	 */
	private String findUntaggedNames(String content, TAG context) {
		// The segment wraps the same char array that getReplacement indexes.
		Segment s = new Segment(content.toCharArray(), 0, content.length());
		BreakIterator iterator = new SQLIterator();
		iterator.setText(s);
		StringBuilder b = new StringBuilder();
		int start = iterator.first();
		int lastEnd = 0;
		int next;
		while ((next = iterator.next()) != BreakIterator.DONE) {
			String replace = getReplacement(s.array, start, next, context);
			if (replace != null) {
				boolean doReplace = true;
				// If the text ending at next already equals the replacement, case-sensitively, it
				// is kept as is and lastEnd stays put.
				int replaceStart = next - replace.length();
				if (replaceStart >= 0) {
					boolean equal = true;
					for (int i = replaceStart; i < next; i++) {
						if (s.array[i] != replace.charAt(i - replaceStart)) {
							equal = false;
							break;
						}
					}
					if (equal) {
						doReplace = false;
					}
				}
				if (doReplace) {
					b.append(content.substring(lastEnd, start));
					b.append(replace);
					lastEnd = next;
				}
			}
			start = next;
		}

		// Zero means nothing was replaced, so the original string instance is returned.
		if (lastEnd == 0) {
			// No replacement found
			return content;
		}
		if (lastEnd < content.length()) {
			b.append(content.substring(lastEnd));
		}

		return b.toString();
	}

	/**
	 * In the data structure, get the replacement value for
	 * <code>content[start .. end)</code> if this is part of a database object name
	 * and allowed in the given <code>context</code>.
	 *
	 * @param content the string to search in
	 * @param start   the start of the region to search in
	 * @param end     the end of the region to search in
	 * @return the replacement value or null, if not found
	 */
	private String getReplacement(char[] content, int start, int end, TAG context) {
		// Example: with a shortest key of 4, a three-char segment can never match.
		if (end - start < shortestKey) {
			// It is impossible to find an entry.
			return null;
		}
		SearchNode node = tree;
		int index = start;
		while (index < end) {
			// The fold must match the one in addKeyWord. It lowercases ASCII letters but also
			// shifts other chars, such as '@' to '`'.
			char c = (char) (content[index++] | 0x20);
			// find correct node inside the list
			while (c != node.letter) {
				if (node.nextEntry == null) {
					// Not found in list -> no replacement
					return null;
				}
				node = node.nextEntry;
			}
			if (index < end) {
				// end is not reached -> next letter must exist (there are still more letters in
				// content to search for)
				if (node.nextLetter != null) {
					node = node.nextLetter;
				} else {
					// next letter not set -> not found in key
					return null;
				}
			}
		}
		// For a prefix-only node, type is null, so the context passes, but replace is null and
		// nothing is returned.
		if (isInContext(node.type, context)) {
			return node.replace;
		}
		return null;
	}

	/**
	 * Replace the all database object names inside {@code $NODETAG:OBJECTNAME$}
	 * against the correct name
	 *
	 * @param content the string content to replace
	 * @return the replaced content
	 */
	private String replaceTags(String content) {
		StringBuilder b = new StringBuilder();
		int loc = 0;
		if (content != null && content.length() > 0) {
			// The type group may be empty, which gives a null context that allows any type.
			// TAG.valueOf is case-sensitive despite the flag. An unknown type throws, is logged,
			// and keeps the bare name.
			Pattern pat = Pattern.compile("\\$(\\w*):(\\w+)\\$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
			Matcher mat = pat.matcher(content);
			while (mat.find()) {
				int start = mat.start();
				int end = mat.end();
				b.append(content.substring(loc, start));

				String type = mat.group(1);
				String objectName = mat.group(2);
				boolean success = false;

				try {
					TAG typeTag = null;
					if (type.length() > 0) {
						typeTag = TAG.valueOf(type);
					}
					String schemaName = getReplacement(objectName.toCharArray(), 0, objectName.length(), typeTag);
					if (schemaName != null) {
						success = true;
						b.append(schemaName);
					}
				} catch (Throwable e) {
					logger.error(e);
				}

				// The dollar signs and the type are dropped in every case. Only the name, replaced
				// or not, is written.
				if (!success) {
					// append past name if nothing was found
					b.append(objectName);
				}

				loc = end;
			}
			b.append(content.substring(loc));
		}
		return b.toString();
	}

	/**
	 * Adds one key(object) to the search tree. Alternative letters at the same
	 * position are accessible by {@link SearchNode#nextEntry}, the following
	 * letters of a key are accessible by {@link SearchNode#nextLetter}.
	 *
	 * @param keyword object to store
	 * @param replace the replacement name of the object
	 * @param type    the tag of the object
	 */
	private void addKeyWord(String keyword, String replace, TAG type) {
		// Keys without a replacement still lower shortestKey.
		if (keyword.length() < shortestKey) {
			shortestKey = keyword.length();
		}
		if (replace == null) {
			// no replacement name available
			return;
		}
		char[] letters = keyword.toCharArray();
		if (tree.letter == 0) {
			// The first key seeds the root letter. Later keys search from it.
			tree.letter = (char) (letters[0] | 0x20);
		}
		SearchNode prev = null;
		SearchNode node = tree;
		// Tells whether a new node hangs off prev as a sibling (nextEntry) or as the following
		// letter (nextLetter). Example: after "ab" and "ac", root 'a' has nextLetter 'b', and 'b'
		// has nextEntry 'c'.
		boolean wasNextEntry = true;
		for (int i = 0; i < letters.length; i++) {
			char c = (char) (letters[i] | 0x20);
			// find correct node inside the list; node is null or contains the searched
			// letter after while
			while (node != null && node.letter != c) {
				prev = node;
				node = node.nextEntry;
				wasNextEntry = true;
			}
			if (node == null) {
				// if no entry is found for searched character, create one and link it at the
				// right place
				node = new SearchNode();
				node.letter = c;
				if (wasNextEntry) {
					prev.nextEntry = node;
				} else {
					prev.nextLetter = node;
				}
				wasNextEntry = false;
				prev = node;
				node = null;
			} else {
				// continue searching with first letter behind the searched character
				prev = node;
				node = node.nextLetter;
				wasNextEntry = false;
			}

		}
		// word was completly parsed -> store data in actual node
		prev.replace = replace;
		prev.type = type;
	}

	@Override
	public void clean() {
		// Empties the tree, so the next database node fills it again.
		tree = new SearchNode();
		shortestKey = Integer.MAX_VALUE;
	}

}

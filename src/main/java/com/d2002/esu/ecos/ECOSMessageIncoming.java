package com.d2002.esu.ecos;

import com.d2002.commandstationinterface.messages.AbstractMessageIncoming;
import com.d2002.commandstationinterface.messages.MessageException;
import com.d2002.misc.Misc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A block received from the ECoS: a header line (&lt;REPLY command&gt; or &lt;EVENT id&gt;), rows
 * "id option[arg,...] ..." and the line &lt;END code (text)&gt;. For example:
 * 
 * <pre>
 * &lt;REPLY get(1000, speedstep, dir)&gt;
 * 1000 speedstep[14]
 * 1000 dir[0]
 * &lt;END 0 (OK)&gt;
 * </pre>
 * 
 * Quoted arguments lose their quotes, and a doubled quote inside them stands for one quote.
 */
public class ECOSMessageIncoming extends AbstractMessageIncoming {

	/**
	 * One row: the object id and its options in order, each with its arguments.
	 */
	public static class Row {
		private int objectId;
		private ArrayList<String> names = new ArrayList<String>();
		private ArrayList<String[]> arguments = new ArrayList<String[]>();

		public int getObjectId() {
			return objectId;
		}

		public List<String> getNames() {
			return names;
		}

		/**
		 * Arguments of the option at index, in the order of getNames.
		 */
		public String[] getArguments(int index) {
			return arguments.get(index);
		}

		/**
		 * Arguments of the first option of that name, or null.
		 */
		public String[] getArguments(String name) {
			int index = names.indexOf(name);
			return index < 0 ? null : arguments.get(index);
		}
	}

	private String header;
	private String headerArgument;
	private ArrayList<Row> rows = new ArrayList<Row>();
	private int endCode;
	private String endText;

	/**
	 * @throws MessageException When the data is no complete block.
	 */
	public ECOSMessageIncoming(int[] data) throws MessageException {
		super(data);
		String[] lines = new String(Misc.int2Byte(data), StandardCharsets.ISO_8859_1).split("\n");
		int i = 0;
		// Anything before the header (a stray line end) is skipped
		while (i < lines.length && !lines[i].trim().startsWith("<")) {
			i++;
		}
		if (i >= lines.length) {
			throw new MessageException("No ECoS header in " + toString());
		}
		String line = lines[i++].trim();
		int space = line.indexOf(' ');
		if (!line.endsWith(">") || space < 0) {
			throw new MessageException("Invalid ECoS header " + line);
		}
		header = line.substring(1, space);
		headerArgument = line.substring(space + 1, line.length() - 1).trim();
		for (; i < lines.length; i++) {
			line = lines[i].trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.startsWith("<END ")) {
				// <END 0 (OK)>
				String end = line.substring(5, line.length() - 1).trim();
				int blank = end.indexOf(' ');
				try {
					endCode = Integer.parseInt(blank < 0 ? end : end.substring(0, blank));
				} catch (NumberFormatException e) {
					throw new MessageException("Invalid ECoS end " + line, e);
				}
				endText = blank < 0 ? "" : end.substring(blank + 1).replaceAll("^\\(|\\)$", "");
				return;
			}
			rows.add(parseRow(line));
		}
		throw new MessageException("No ECoS end in " + toString());
	}

	private static Row parseRow(String line) throws MessageException {
		Row row = new Row();
		int i = 0;
		while (i < line.length() && Character.isDigit(line.charAt(i))) {
			i++;
		}
		if (i == 0) {
			throw new MessageException("Invalid ECoS row " + line);
		}
		row.objectId = Integer.parseInt(line.substring(0, i));
		while (i < line.length()) {
			if (line.charAt(i) == ' ' || line.charAt(i) == ',') {
				i++;
				continue;
			}
			int start = i;
			while (i < line.length() && line.charAt(i) != '[' && line.charAt(i) != ' ') {
				i++;
			}
			row.names.add(line.substring(start, i));
			ArrayList<String> arguments = new ArrayList<String>();
			if (i < line.length() && line.charAt(i) == '[') {
				StringBuilder argument = new StringBuilder();
				boolean quoted = false;
				for (i++;; i++) {
					if (i >= line.length()) {
						throw new MessageException("Unterminated option in ECoS row " + line);
					}
					char c = line.charAt(i);
					if (c == '"') {
						if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
							argument.append('"');
							i++;
						} else {
							quoted = !quoted;
						}
					} else if (!quoted && (c == ',' || c == ']')) {
						arguments.add(argument.toString().trim());
						argument.setLength(0);
						if (c == ']') {
							i++;
							break;
						}
					} else {
						argument.append(c);
					}
				}
			}
			row.arguments.add(arguments.toArray(new String[0]));
		}
		return row;
	}

	/**
	 * REPLY or EVENT.
	 */
	public String getHeader() {
		return header;
	}

	/**
	 * The command of a reply, the object id of an event.
	 */
	public String getHeaderArgument() {
		return headerArgument;
	}

	public List<Row> getRows() {
		return rows;
	}

	/**
	 * Arguments of the first option of that name in the rows of the object, or null.
	 */
	public String[] getArguments(int objectId, String name) {
		for (Row row : rows) {
			if (row.getObjectId() == objectId && row.getArguments(name) != null) {
				return row.getArguments(name);
			}
		}
		return null;
	}

	/**
	 * 0 for OK, otherwise the ECoS error number.
	 */
	public int getEndCode() {
		return endCode;
	}

	public String getEndText() {
		return endText;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " '" + new String(Misc.int2Byte(getData()), StandardCharsets.ISO_8859_1).trim().replace("\r", "").replace("\n", "<nl>") + "'";
	}
}

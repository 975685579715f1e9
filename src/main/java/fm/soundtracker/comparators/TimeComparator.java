package fm.soundtracker.comparators;

import fm.soundtracker.data.Comment;
import fm.soundtracker.util.FmStringUtil;

import java.util.Comparator;

/**
 * Orders comments newest first by their createdTs. A server timestamp is UTC; a local one (ending
 * in '@') is in the device's time zone. A missing or unreadable time counts as oldest.
 */
public class TimeComparator implements Comparator<Comment> {

	@Override
	public int compare(Comment lhs, Comment rhs) {
		long l = getTime(lhs.getCreatedTs());
		long r = getTime(rhs.getCreatedTs());
		return l < r ? 1 : (l == r ? 0 : -1);
	}

	private static long getTime(String createdTs) {
		try {
			if (createdTs.endsWith("@")) {
				return FmStringUtil.sDateFormat.parse(createdTs).getTime();
			}
			return FmStringUtil.getDateFromTimestamp(createdTs).getTime();
		} catch (Exception e) {
			return 0;
		}
	}
}

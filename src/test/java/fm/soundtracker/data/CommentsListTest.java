/*
 * Checks two CommentsList results from one list of chat comments: all comments ordered newest
 * first, and one entry per object id for the inbox. The comment helper builds each Comment with
 * type "chat", an object id, a timestamp string and a text.
 */
package fm.soundtracker.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import fm.soundtracker.util.FmStringUtil;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommentsListTest {

	private static Comment comment(long objectId, String createdTs, String text) {
		Comment comment = new Comment();
		comment.setObjectId(objectId);
		comment.setType("chat");
		comment.setCreatedTs(createdTs);
		comment.setComment(text);
		return comment;
	}

	@Test
	public void inboxShowsNewestFirstWithOneEntryPerChat() {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		comments.add(comment(1, "2014-06-07T10:00:00Z", "old"));
		comments.add(comment(2, "2014-06-07T12:00:00Z", "noon"));
		// This timestamp is formatted from the current time with FmStringUtil.sDateFormat and has
		// "@" appended. The ordering below shows that it sorts ahead of the fixed timestamps.
		comments.add(comment(3, FmStringUtil.sDateFormat.format(new Date()) + "@", "just sent"));
		comments.add(comment(1, "2014-06-06T09:00:00Z", "older in chat 1"));

		ArrayList<Comment> all = new CommentsList(comments, null).getAllComments();
		assertEquals("just sent", all.get(0).getComment());
		assertEquals("noon", all.get(1).getComment());
		assertEquals("old", all.get(2).getComment());
		assertEquals("older in chat 1", all.get(3).getComment());

		// Three distinct object ids give three entries. Chat 1 is shown by its newest comment,
		// "old", with newComments counting both comments of that chat as 2.
		ArrayList<Comment> chats = new CommentsList().getCommentsByObjectId(comments);
		assertEquals(3, chats.size());
		assertEquals(3, chats.get(0).getObjectId());
		assertEquals(2, chats.get(1).getObjectId());
		assertEquals("old", chats.get(2).getComment());
		assertEquals(2, chats.get(2).newComments);
	}
}

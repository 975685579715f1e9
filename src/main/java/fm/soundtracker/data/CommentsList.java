/*
 * Keeps a list of Comment objects and serves sorted views of it: the whole list, a type-filtered
 * list capped at MAX_COMMENTS, and a grouping by object id that counts unread comments. Sorting
 * uses TimeComparator and happens in place on the stored list, so every read also reorders that
 * list.
 */
package fm.soundtracker.data;

import android.content.Context;

import fm.soundtracker.comparators.TimeComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CommentsList {

    private ArrayList<Comment> mComments;
    /**
     * Upper bound on the size of the list returned by getComments.
     */
    private final static int MAX_COMMENTS = 50;

    /**
     * Keeps the caller's list reference rather than a copy, so later changes made through either
     * side are seen by both.
     */
    public CommentsList(ArrayList<Comment> comments, Context context) {
        this.mComments = comments;
    }

    public CommentsList() {
        mComments = new ArrayList<Comment>();
    }

    public void addComment(Comment comment) {
        this.mComments.add(comment);
    }

    public void addComments(ArrayList<Comment> comments) {
        this.mComments.addAll(comments);
    }


    public ArrayList<Comment> getAllComments() {
        // Returns the stored list itself, so a caller that edits the result edits this object's
        // state.
        Collections.sort(mComments, new TimeComparator());
        return mComments;
    }

    /**
     * Keeps each comment whose type equals an entry in types. If types names the same type twice,
     * a matching comment is added twice.
     */
    public ArrayList<Comment> getComments(List<Comment.Type> types) {
        Collections.sort(mComments, new TimeComparator());
        ArrayList<Comment> list = new ArrayList<Comment>();
        // The label lets the size check leave both loops at once; with 60 matching comments the
        // result holds the first 50 in sorted order.
        outer:
        for (Comment comment : mComments) {
            for (Comment.Type type : types) {
                if (comment.getType().equals(type)) {
                    list.add(comment);
                } else
                    continue;
                if (list.size() >= MAX_COMMENTS) {
                    break outer;
                }
            }
        }
        return list;
    }

    /**
     * Works on the argument, not the stored list, keeping the first comment seen per object id and
     * counting that group's unread comments in its newComments. Example: A unread, A unread, A
     * read gives newComments 2. If the first A is read, later unread As add nothing. The passed
     * comments are modified.
     */
    public ArrayList<Comment> getCommentsByObjectId(ArrayList<Comment> comments) {
        HashMap<Long, Comment> uniqueComments = new HashMap<Long, Comment>();
        ArrayList<Comment> sortedComments = new ArrayList<Comment>();
        for (Comment comment : comments) {
            if (!uniqueComments.containsKey(comment.getObjectId())) {
                if (!comment.isRead())
                    comment.newComments = 1;
                uniqueComments.put(comment.getObjectId(), comment);
            } else {

                Comment exist_comment = uniqueComments.get(comment.getObjectId());
                if (!exist_comment.isRead())
                    exist_comment.newComments++;
            }
        }
        // HashMap values come back in no defined order, so the result is sorted afterwards.
        sortedComments.addAll(uniqueComments.values());
        Collections.sort(sortedComments, new TimeComparator());
        return sortedComments;
    }

    public int getNewCommentSize() {
        int mNewComments = 0;
        for (Comment c : mComments) {
            // Counts stored comments whose isRead is false.
            if (c.isRead().equals(false)) {
                mNewComments++;
            }
        }
        return mNewComments;
    }
}

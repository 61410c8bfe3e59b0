/*
 * Feeds a list view with comment rows for one POI, or with a single message row when there are no
 * comments or commenting is turned off. The count field adds that message row to the item count,
 * and getView checks it to decide which layout to inflate. For real comments, child views are
 * cached in a ResultHolder kept as the row's tag, and each bind asks CommentTranslationUtil for
 * the comment and reply text and for the optional original-language and English panels. Clicks on
 * the edit button go to an EditButtonListener with the position and the comment.
 */
package nz.co.zenteto.profile.comment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.takeiteasy.materialexpansionpanel.panel.MaterialExpansionPanelView;

import java.util.List;

import nz.co.zenteto.R;
import nz.co.zenteto.util.AppSettings;
import nz.co.zenteto.util.LanguageUtil;

public class CommentListAdapter extends ArrayAdapter<Comment> {

    /**
     * Holder of the row being bound; reassigned on every getView call, so it means something only
     * inside that call.
     */
    private ResultHolder holder;
    private EditButtonListener editButtonListener;
    private boolean isCommentingAllowed;
    /**
     * Number of extra message rows: 1 when there is nothing to show or commenting is off,
     * otherwise 0.
     */
    private int count = 0;

    public CommentListAdapter(Context context, List<Comment> comments, boolean isCommentingAllowed) {
        super(context, 0, comments);
        this.isCommentingAllowed = isCommentingAllowed;
        // If there are no comments or commenting is not allowed, reserve one row for a message.
        if (comments.size() == 0 || !isCommentingAllowed) {
            count = 1;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // With count 1 and commenting allowed the list is empty, so position 0 is the only row;
        // with commenting off getCount is also 1, so the message row is the only row ever bound.
        if (count == 1 && position == 0) {
            // No comments to show or commenting not allowed, display message instead.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_simple_text, parent, false);
            TextView tvText = (TextView) convertView.findViewById(R.id.tvText);
            convertView.findViewById(R.id.icInfoIcon).setVisibility(View.GONE);

            if (!isCommentingAllowed) {
                tvText.setText(R.string.no_comment_allowed);
            } else {
                tvText.setText(R.string.no_comments);
            }
            return convertView;
        }

        // New rows look up their views once and store them in the tag; recycled rows reuse that
        // holder, so every view state below has to be set again on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_comment, parent, false);

            holder = new ResultHolder();
            holder.comment = (TextView) convertView.findViewById(R.id.tvComment);
            holder.date = (TextView) convertView.findViewById(R.id.tvDate);
            holder.rating = (ImageView) convertView.findViewById(R.id.ivRating);
            holder.edit = (ImageView) convertView.findViewById(R.id.btEdit);
            holder.reply = (TextView) convertView.findViewById(R.id.tvReply);

            // The four expansion panels start collapsed with no buttons or subtitle; they are
            // collapsed again on each bind so a recycled row does not keep a previously expanded
            // panel open.
            holder.translationView = (MaterialExpansionPanelView) convertView.findViewById(R.id.translationExpansionPanel);
            holder.translationView.hideButtons();
            holder.translationView.enableMarginAdjustment(false);
            holder.translationView.collapse();
            holder.translationView.hideSubTitle();

            holder.englishView = (MaterialExpansionPanelView) convertView.findViewById(R.id.englishExpansionPanel);
            holder.englishView.hideButtons();
            holder.englishView.enableMarginAdjustment(false);
            holder.englishView.collapse();
            holder.englishView.hideSubTitle();

            holder.translationReplyView = (MaterialExpansionPanelView) convertView.findViewById(R.id.translationReplyExpansionPanel);
            holder.translationReplyView.hideButtons();
            holder.translationReplyView.enableMarginAdjustment(false);
            holder.translationReplyView.collapse();
            holder.translationReplyView.hideSubTitle();

            holder.englishReplyView = (MaterialExpansionPanelView) convertView.findViewById(R.id.englishReplyExpansionPanel);
            holder.englishReplyView.hideButtons();
            holder.englishReplyView.enableMarginAdjustment(false);
            holder.englishReplyView.collapse();
            holder.englishReplyView.hideSubTitle();

            convertView.setTag(holder);
        } else {
            holder = (ResultHolder) convertView.getTag();
        }

        final Comment item = getItem(position);

        if (item != null) {

            final CommentTranslationUtil translationUtil = new CommentTranslationUtil(getContext(), item);

            // The edit button and the own-comment note are shown only when the comment's user id
            // equals the user id stored in AppSettings.
            if (item.getUserId() == AppSettings.getUserId(getContext())) {
                holder.edit.setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.tvUserCommentInfo).setVisibility(View.VISIBLE);
            } else {
                holder.edit.setVisibility(View.GONE);
                convertView.findViewById(R.id.tvUserCommentInfo).setVisibility(View.GONE);
            }

            holder.comment.setText(translationUtil.getComment());
            holder.date.setText(item.getModifiedString());
            // The listener field is read at click time, so a listener set after the row was bound
            // still receives the click.
            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editButtonListener != null) {
                        editButtonListener.onButtonClickListner(position, item);
                    }
                }
            });

            if (item.getRating() == Comment.RATING_POSITIVE) {
                holder.rating.setImageResource(R.drawable.ic_rating_positive);
            } else if (item.getRating() == Comment.RATING_NEGATIVE) {
                holder.rating.setImageResource(R.drawable.ic_rating_negative);
            } else if (item.getRating() == Comment.RATING_NEUTRAL)  {
                holder.rating.setImageResource(R.drawable.ic_rating_neutral);
            }

            // The original-language panel appears only when CommentTranslationUtil returns an
            // original text; its title names the language via getCommentOriginalLanguageCode,
            // which throws if the stored name matches no LanguageCode.
            if (translationUtil.getCommentOriginal() != null) {
                holder.translationView.setVisibility(View.VISIBLE);
                holder.translationView.collapse();
                holder.translationView.setTitle(getContext().getString(R.string.translated,
                        LanguageUtil.getLanguageName(item.getCommentOriginalLanguageCode())));
                holder.translationView.setContentText(translationUtil.getCommentOriginal());
            } else {
                holder.translationView.setVisibility(View.GONE);
            }

            if (translationUtil.needsDisplayEnglishComment()) {
                // Show the comment in English as well.
                holder.englishView.setVisibility(View.VISIBLE);
                holder.englishView.collapse();
                holder.englishView.setTitle(R.string.show_eng);
                holder.englishView.setContentText(translationUtil.getComment(LanguageUtil.LanguageCode.en));
            } else {
                holder.englishView.setVisibility(View.GONE);
            }

            holder.reply.setText(translationUtil.getReply());

            if (translationUtil.getReplyOriginal() != null) {
                holder.translationReplyView.setVisibility(View.VISIBLE);
                holder.translationReplyView.collapse();
                holder.translationReplyView.setTitle(getContext().getString(R.string.translated,
                        LanguageUtil.getLanguageName(item.getReplyOriginalLanguageCode())));
                holder.translationReplyView.setContentText(translationUtil.getReplyOriginal());
            } else {
                holder.translationReplyView.setVisibility(View.GONE);
            }

            if (translationUtil.needsDisplayEnglishReply()) {
                holder.englishReplyView.setVisibility(View.VISIBLE);
                holder.englishReplyView.collapse();
                holder.englishReplyView.setTitle(R.string.show_eng);
                holder.englishReplyView.setContentText(translationUtil.getReply(LanguageUtil.LanguageCode.en));

            } else {
                holder.englishReplyView.setVisibility(View.GONE);
            }

            // The reply wrapper is hidden when the chosen reply text is empty, so a comment
            // without a reply shows no reply area.
            if (translationUtil.getReply().isEmpty()) {
                convertView.findViewById(R.id.wrapperReply).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.wrapperReply).setVisibility(View.VISIBLE);
            }
        }


        return convertView;
    }

    public void setEditButtonListener(EditButtonListener editButtonListener) {
        this.editButtonListener = editButtonListener;
    }

    @Override
    public int getCount() {
        // With commenting off only the message row is counted, whatever the list holds; otherwise
        // the message row is added, e.g. 3 comments give 3 + 0 = 3 and an empty list gives 0 + 1 =
        // 1.
        if (!isCommentingAllowed) {
            return count;
        }
        return super.getCount() + count;
    }

    /**
     * Caches a comment row's child views so findViewById runs once per inflated row.
     */
    static class ResultHolder {
        TextView comment;
        TextView date;
        ImageView rating;
        ImageView edit;
        TextView reply;

        MaterialExpansionPanelView translationView;
        MaterialExpansionPanelView englishView;

        MaterialExpansionPanelView translationReplyView;
        MaterialExpansionPanelView englishReplyView;
    }

    /**
     * Receives clicks on the edit button, which is visible only on the current user's own
     * comments.
     */
    public interface EditButtonListener {
        void onButtonClickListner(int position, Comment comment);
    }
}

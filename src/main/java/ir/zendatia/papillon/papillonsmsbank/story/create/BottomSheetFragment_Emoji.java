/*
 * Shows a five-column grid of emojis in a bottom sheet and reports the tapped one. setupDialog
 * builds the sheet, ties its hide state to dismissal and attaches EmojiAdapter. The adapter fills
 * the fragment's emojis list from PhotoEditor, and each row's click passes its string to
 * emojiListener before closing the sheet. Set the listener before the user taps; with none set, a
 * tap only closes the sheet.
 */
package ir.zendatia.papillon.papillonsmsbank.story.create;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;

import java.util.ArrayList;

import ja.burhanrashid52.photoeditor.PhotoEditor;

/**
 * Grid of emojis shown in a bottom sheet. A tap hands the emoji to the listener and closes the
 * sheet.
 */
public class BottomSheetFragment_Emoji extends BottomSheetDialogFragment {
    /**
     * Null until the first adapter is built; getItemCount reports zero while it is null.
     */
    private ArrayList<String> emojis;
    /**
     * May stay null; every use checks it first.
     */
    private EmojiListener emojiListener;

    public BottomSheetFragment_Emoji() {
    }

    public void setEmojiListener(EmojiListener emojiListener) {
        this.emojiListener = emojiListener;
    }

    /**
     * Overriding setupDialog trips the support library's restricted-API lint check, which the
     * annotation silences; super runs first so the dialog exists before content is set on it.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.story_create_fragment_bottom_sticker_emoji_dialog, null);
        dialog.setContentView(contentView);

        // When the sheet is dragged fully hidden, the fragment is dismissed as well.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        // Without a BottomSheetBehavior no callback is attached, so hiding the sheet would not
        // dismiss the fragment.
        if (behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
        }
        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));

        RecyclerView rvEmoji = (RecyclerView) contentView.findViewById(R.id.rvEmoji);
        // Five per row: for example, 12 emojis fill rows of 5, 5 and 2.
        rvEmoji.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        rvEmoji.setAdapter(new EmojiAdapter(getContext()));
    }

    /**
     * Assigned when the fragment is constructed, so it already exists when setupDialog attaches
     * it.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder> {

        EmojiAdapter(Context context) {
            // Read once per fragment instance and reused when the sheet is shown again.
            if (emojis == null)
                emojis = PhotoEditor.getEmojis(context);
        }

        @NonNull
        @Override
        public EmojiViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.story_create_row_emoji, viewGroup, false);
            return new EmojiViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull EmojiViewHolder holder, int i) {
            try {
                // A failing lookup is reported and the row keeps whatever text and click handler
                // it had before.
                final String emoji = emojis.get(i);
                holder.textView.setText(emoji);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at tap time, so one set after the grid was built
                        // still receives taps.
                        if (emojiListener != null)
                            emojiListener.onEmojiClick(emoji);
                        // Closes the sheet after every tap, whether or not a listener took the
                        // emoji.
                        dismiss();
                    }
                });
            } catch (Exception ex) {
                PapillonUtils.reportStackTrace(ex);
            }
        }

        @Override
        public int getItemCount() {
            return emojis != null ? emojis.size() : 0;
        }

        class EmojiViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            EmojiViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.txtEmoji);
            }
        }
    }

    public interface EmojiListener {
        /**
         * Receives the list's string unchanged.
         */
        void onEmojiClick(String emojiUnicode);
    }
}

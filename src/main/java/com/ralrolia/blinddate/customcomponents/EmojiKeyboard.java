/*
 * Builds one shared emoji panel from BDEmojiMapping. Tapping an emoji inserts its key text into
 * the bound EditText, with an image span drawn over that text, and the backspace image sends a
 * delete key event. All state is static, so getInstance must run before bindKeyboardToEditText,
 * because binding sets a listener on the backspace view made during inflation. EmoticonHandler
 * watches edits and removes the full text of any emoji the edit touches, so an emoji is deleted as
 * a whole. unbindKeyboard clears every field, so the next getInstance inflates a new panel.
 */
package com.ralrolia.blinddate.customcomponents;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDEmojiMapping;
import com.ralrolia.blinddate.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apmem.tools.layouts.FlowLayout;

public class EmojiKeyboard {

    /**
     * Cached panel, reused until unbindKeyboard resets it to null.
     */
    private static View emojiKeyboard = null;
    private static View emojiBackspace = null;
    private static EditText editTextBinded;
    /**
     * Emoji click listeners read this field when tapped, not when built. Rebinding therefore sends
     * taps from existing buttons to the new editor, and a tap needs a prior bind.
     */
    private static EmoticonHandler emoticonHandler;

    public static View getInstance(Activity activity) {
        if (emojiKeyboard == null) {
            emojiKeyboard = initializeEmojiKeyboard(activity);
        }

        return emojiKeyboard;
    }

    private static View initializeEmojiKeyboard(Activity activity) {
        View mainView = activity.getLayoutInflater().inflate(R.layout.keyboard_emoji, null);
        FlowLayout flowLayout = (FlowLayout) mainView.findViewById(R.id.layout_flow);
        emojiBackspace = mainView.findViewById(R.id.image_backspace);

        addEmojisToKeyboard(activity, flowLayout);

        return mainView;
    }

    private static void addEmojisToKeyboard(Activity activity, FlowLayout flowLayout) {
        HashMap<String, Integer> hashMap = BDEmojiMapping.getEmojiMap();
        Iterator iterator = hashMap.keySet().iterator();

        while (iterator.hasNext()) {
            final String key = (String) iterator.next();
            final int drawable = hashMap.get(key);
            // Each button is 50dp square, with 4dp padding left and right and 2dp padding top and
            // bottom.
            int width = Utils.dp2px(activity.getResources(), 50);
            int padding = Utils.dp2px(activity.getResources(), 4);

            ImageView imageView = new ImageView(activity);
            imageView.setLayoutParams(new FlowLayout.LayoutParams(width, width));
            imageView.setPadding(padding, padding/2, padding, padding/2);
            imageView.setImageResource(drawable);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emoticonHandler.insert(key, drawable);
                }
            });

            flowLayout.addView(imageView);
        }
    }

    public static void bindKeyboardToEditText(EditText editText) {
        editTextBinded = editText;
        emoticonHandler = new EmoticonHandler(editTextBinded);

        emojiBackspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor handles this like a hardware delete and removes the character before
                // the cursor. If that character lies inside an emoji, EmoticonHandler then deletes
                // the rest of that emoji's text.
                editTextBinded.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DEL));
            }
        });
    }

    public static void unbindKeyboard() {
        try {
            if (editTextBinded != null) {
                // Detaches the watcher so the old editor no longer strips emoji text.
                editTextBinded.removeTextChangedListener(emoticonHandler);
            }
            emoticonHandler = null;
            editTextBinded = null;
            // Forces the next getInstance to inflate a fresh panel.
            emojiKeyboard = null;

            if (emojiBackspace != null) {
                emojiBackspace.setOnClickListener(null);
            }

            emojiBackspace = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class EmoticonHandler implements TextWatcher {
        private final EditText mEditor;
        private final ArrayList<ImageSpan> mEmoticonsToRemove = new ArrayList<ImageSpan>();
        private Resources resources;

        public EmoticonHandler(EditText editor) {
            mEditor = editor;
            resources = mEditor.getContext().getResources();

            mEditor.addTextChangedListener(this);
        }

        public void insert(final String emoticon, final int resource) {
            final Drawable d = mEditor.getResources().getDrawable(resource);

            // The drawable is drawn at a fixed 30dp square, whatever its own size.
            d.setBounds(0, 0, Utils.dp2px(resources, 30), Utils.dp2px(resources, 30));

            final ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            final int startPosition = mEditor.getSelectionStart();
            final int endPosition = mEditor.getSelectionEnd();

            Editable editable = mEditor.getEditableText();
            // The selection is replaced by the key text. For example, selection 3..5 with a
            // 4-character key gives new text at 3..7.
            editable.replace(startPosition, endPosition, emoticon);

            // The span covers exactly the inserted characters, 3..7 in the example.
            // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the span.
            editable.setSpan(span, startPosition, startPosition + emoticon.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(final CharSequence charSequence, final int start, final int count,
                                      final int after) {
            // Remember emoticon spans overlapping the text about to be replaced
            if (count > 0) {
                final int end = start + count;
                final Editable editable = mEditor.getEditableText();
                final ImageSpan[] list = editable.getSpans(start, end, ImageSpan.class);
                for (ImageSpan span : list) {
                    final int spanStart = editable.getSpanStart(span);
                    final int spanEnd = editable.getSpanEnd(span);
                    // getSpans can also return spans that only touch the range. This strict test
                    // keeps only real overlaps: deleting 6..7 catches a span at 3..7 but not one
                    // at 7..11.
                    if ((spanStart < end) && (spanEnd > start)) {
                        mEmoticonsToRemove.add(span);
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            final Editable text = mEditor.getEditableText();
            // A copy, because the delete below calls this watcher again, which clears the list.
            for (ImageSpan span : new ArrayList<ImageSpan>(mEmoticonsToRemove)) {
                // By now the edit has shrunk the span; deleting character 6 of span 3..7 leaves it
                // at 3..6.
                final int start = text.getSpanStart(span);
                final int end = text.getSpanEnd(span);
                text.removeSpan(span);
                // When start equals end, the edit already removed all of the emoji's text, so
                // there is nothing left to delete.
                if (start != end) {
                    text.delete(start, end);
                }
            }
            mEmoticonsToRemove.clear();
        }
    }
}

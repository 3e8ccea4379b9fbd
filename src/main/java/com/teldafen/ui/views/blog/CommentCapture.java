/*
 * Shows a comment entry panel with a text field capped at 2000 characters, a live character count,
 * and save and cancel buttons. Both buttons write their result into BlogObjectAcqManager's current
 * comment. Save stores the trimmed text, and cancel restores the comment saved on the current
 * blog. openTextEdit() clears the field, shows the panel and raises the keyboard. Closing hides
 * the panel and notifies the OnCloseListener.
 */
package com.teldafen.ui.views.blog;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.models.blog.BlogObjectAcqManager;
import com.teldafen.utils.StringUtils;
import com.trekea.androidapp.R;

public class CommentCapture extends RelativeLayout {

	/**
	 * Called each time the panel closes through save or cancel.
	 */
	public interface OnCloseListener {
		void onClose();
	}

    
    private EditText editText;
	private TextView countChar;
	private Button addBtn;
	private Button cancelBtn;
	private View view;
	/**
	 * The context given at construction, used to look up the input method service in the keyboard
	 * helpers.
	 */
	private Context ctx;
	private OnCloseListener mCloseListener;

	public CommentCapture(Context context) {
		super(context);
		init(context);
	}

	public CommentCapture(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * View.inflate with a non-null root returns that root, so view is this layout itself, and
	 * changing its visibility shows or hides the whole panel.
	 */
	private void init(Context context) {
		/* Load the content*/
		view = View.inflate(context, R.layout.views_blog_commentcaptureblog, this);
		countChar = (TextView)  findViewById(R.id.commentCaptureTextlength);
		editText = (EditText)  findViewById(R.id.commentCaptureEditText);

		/* Create Text change watch */
		TextWatcher txwatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// Runs on every edit, including reset()'s setText(""), which brings the count back to
			// 0.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				countChar.setText(String.valueOf(s.length()));
			}

			public void afterTextChanged(Editable s) {}
		};
		editText.addTextChangedListener(txwatcher);
		
		/* Set max length for the edittext*/
		InputFilter[] FilterArray = new InputFilter[1];
		// setFilters replaces any filters declared in the layout. The LengthFilter truncates
		// input, including pasted text, at 2000 characters.
		FilterArray[0] = new InputFilter.LengthFilter(2000);
		editText.setFilters(FilterArray);
		
		/* Set max number for character*/
		final TextView maxChar = (TextView)  findViewById(R.id.commentCaptureMaxCharacters);
		// This label is set separately from the filter limit, so if the limit changes, this text
		// must change with it.
		maxChar.setText("2000");
		
		/* Button for commit the comment*/
		addBtn = (Button) findViewById(R.id.saveComment);
		addBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The trimmed text is stored, or null if StringUtils.isEmptyString reports it
				// empty. The keyboard is hidden before closing because closing resets the field.
				String text = editText.getText().toString().trim();
				if(!StringUtils.isEmptyString(text)) {
					BlogObjectAcqManager.setCurrentComment(text);
				}else {
					BlogObjectAcqManager.setCurrentComment(null);
				}
				hideKeyboard(editText);
				closeCommentCapture(false);
			}

		});
		
		/* Button for cancel write the comment*/
		cancelBtn = (Button) findViewById(R.id.cancelComment);
		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Closing first clears the field. The manager's current comment is then
				// overwritten with the blog's saved comment text if the current blog has text,
				// otherwise with null, so any value that was pending is dropped.
				closeCommentCapture(false);
				editText.clearComposingText();
				hideKeyboard(editText);	
				if(BlogObjectAcqManager.getCurrentBlog() != null && BlogObjectAcqManager.getCurrentBlog().hasText()){
					BlogObjectAcqManager.setCurrentComment(BlogObjectAcqManager.getCurrentBlog().getComment().getText());
				}else {
					BlogObjectAcqManager.setCurrentComment(null);
				}
			}

		});
		
		ctx =context;
		
	}
	public void setOnCloseListener(OnCloseListener l) {
		mCloseListener = l;
	}
			
	/**
	 * Clears the field so the panel always opens empty. Focus is requested before showSoftInput
	 * because the input method attaches to the focused view.
	 */
	public void openTextEdit(boolean addNew) {
		reset();
		view.setVisibility(View.VISIBLE);
		editText.requestFocus();
		showKeyboard(editText);
	}

	
	/**
	 * With final_ true the panel stays visible. Otherwise it becomes INVISIBLE, which keeps its
	 * layout space, unlike GONE. The listener is notified in both cases.
	 */
	private void closeCommentCapture(boolean final_) {
		reset();
		view.setVisibility((final_ ? View.VISIBLE : View.INVISIBLE));
		if (mCloseListener != null) {
			mCloseListener.onClose();
		}
	}
	
	private void reset() {
		editText.setText("");
		editText.clearComposingText();
	}

	private void showKeyboard(TextView textField) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(textField,0);
		}
	}

	/**
	 * Closes the keyboard using the field's window token, and does nothing if the input method
	 * service is unavailable.
	 */
	private void hideKeyboard(TextView textField) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
		}
	}
	
}

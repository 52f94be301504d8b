/*
 * Shows a progress dialog in a custom layout whose message line hides when the text is empty. Text
 * given before onCreate is kept and applied once the layout is built.
 */
package org.belrito.iris.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import ca.bell.btcmobile.R;

public class ProgressMessageDialog extends ProgressDialog
{
   private String message;
   private Context context;
   private TextView messageView;

   public ProgressMessageDialog(Context context)
   {
      super(context);
      this.context = context;
   }

   @Override
   public void setMessage(CharSequence newMessage)
   {
      // Stores the text and, once onCreate has built the layout, shows it in the view. newMessage must
      // not be null.
      message = newMessage.toString();
      if (messageView != null)
      {
         messageView.setText(message);
         messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setupLayout();
   }

   /**
    * Called from onCreate, so messageView exists only after the dialog is created. A non-empty
    * message leaves the view's visibility as the layout defines it.
    */
   private void setupLayout()
   {
      setContentView(R.layout.dialogprogress);
      messageView = (TextView) findViewById(R.id.progressMessage);
      if (!TextUtils.isEmpty(message))
         messageView.setText(message);
      else
         messageView.setVisibility(View.GONE);
   }

   @Override
   public void dismiss()
   {
      super.dismiss();
   }

}

package org.belrito.iris.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import ca.bell.btcmobile.R;

/**
 * Progress dialog that shows its message in the custom dialogprogress layout instead of the
 * platform message view.
 */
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
      // Only stores the text; it reaches the view when onCreate builds the layout. newMessage must
      // not be null.
      message = newMessage.toString();
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setupLayout();
   }

   private void setupLayout()
   {
      setContentView(R.layout.dialogprogress);
      messageView = (TextView) findViewById(R.id.progressMessage);
      // With no message set, the text view is hidden, not left empty.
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

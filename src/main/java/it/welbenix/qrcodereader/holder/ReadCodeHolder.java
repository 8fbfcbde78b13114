/*
 * Holds the views of one history row and fills them from a ReadCode. It shows the position number
 * and the code text, both at the code's size, plus a check image shown only when hit() is true.
 */
package it.welbenix.qrcodereader.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.welbenix.qrcodereader.R;
import it.welbenix.qrcodereader.ReadCode;

/**
 * Class representing a row of the history recycler
 */
public class ReadCodeHolder extends RecyclerView.ViewHolder {
    private ReadCode mCode;
    private TextView mReadCodeNbrView;
    private TextView mReadCodeView;
    private ImageView mCheckImageView;

    //itemView means the whole row
    public ReadCodeHolder(View itemView) {
        super(itemView);
        // Views are looked up once per row here, so bindReadCode does no lookups each time the row
        // is rebound.
        mReadCodeView = itemView.findViewById(R.id.historyReadCodeTextView);
        mReadCodeNbrView = itemView.findViewById(R.id.historyReadCodeNumberTextView);
        mCheckImageView = itemView.findViewById(R.id.historyCheckSimbolImageView);
    }

    public void bindReadCode(ReadCode code) {
        //get the current read code obj
        mCode = code;
        mReadCodeNbrView.setText(mCode.getPos());
        mReadCodeNbrView.setTextSize(mCode.getSize());
        mReadCodeView.setText(mCode.getCode());
        mReadCodeView.setTextSize(mCode.getSize());
        // Both branches set visibility because a recycled row may still show the check state of
        // the code it displayed before. INVISIBLE keeps the image's layout space.
        if(mCode.hit()) {
            mCheckImageView.setVisibility(View.VISIBLE);
        } else {
            mCheckImageView.setVisibility(View.INVISIBLE);
        }
    }
}

/*
 * Feeds a list of ReadCode entries into a RecyclerView: each row is inflated from
 * history_read_code_item, wrapped in a ReadCodeHolder and given the entry at its position. The
 * list is stored without copying, so the row count follows the caller's list.
 */
package it.welbenix.qrcodereader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import it.welbenix.qrcodereader.R;
import it.welbenix.qrcodereader.ReadCode;
import it.welbenix.qrcodereader.holder.ReadCodeHolder;

import java.util.List;

public class ReadCodeAdapter extends RecyclerView.Adapter<ReadCodeHolder> {

    private Context mCtx;
    private List<ReadCode> mReadCodes;

    public ReadCodeAdapter( List<ReadCode> readCodeList, Context mCtx) {
        this.mReadCodes = readCodeList;
        this.mCtx = mCtx;
    }

    @Override
    public ReadCodeHolder onCreateViewHolder( ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        // Passing parent with attachToRoot false gives the row the parent's layout params while
        // leaving RecyclerView to attach it.
        View view = inflater.inflate(R.layout.history_read_code_item, parent, false);
        return new ReadCodeHolder(view);
    }

    @Override
    public void onBindViewHolder( ReadCodeHolder holder, int position) {
        holder.bindReadCode(mReadCodes.get(position));
    }

    @Override
    public int getItemCount() {
        return mReadCodes.size();
    }
}

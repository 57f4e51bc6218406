/*
 * Shows a list of StreamInfo entries in a RecyclerView. Each row has a one-based numbered label, a
 * line of details and a checkbox. Ticking the checkbox writes straight into the bound StreamInfo,
 * so the list passed in, which getList returns, ends up holding the user's selection. A click on a
 * row goes to the optional listener along with the adapter position. add and remove change that
 * same list in place and notify the view.
 */
package com.garsalor.tc.mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public class StreamAdapter extends RecyclerView.Adapter<StreamAdapter.ViewHolder> {

    /**
     * Used only to look up the row label's string resource.
     */
    Context context = null;
    List<StreamInfo> pList;
    OnItemClickListener mItemClickListener;
    /**
     * When false, every row's checkbox is hidden, which leaves the list read-only.
     */
    boolean enabled;

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView tName, tSurname;
        public CheckBox checkBox;

        public ViewHolder(final View v) {
            super(v);
            tName = (TextView) v.findViewById(R.id.tName);
            tSurname = (TextView) v.findViewById(R.id.tSurname);
            checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // Row clicks are ignored until SetOnItemClickListener has been called.
            if (mItemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an update is
                // pending, and that value is passed on as it is.
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public StreamAdapter(final List<StreamInfo> pList, boolean enabled, final Context context) {
        this.pList = pList;
        this.enabled = enabled;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.streamelement, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final StreamInfo mStreamInfo = pList.get(position);

        // Numbers rows from one: position 0 shows the label text followed by "1".
        holder.tName.setText(context.getString(R.string.audio_stream_no) + Integer.toString(position + 1));

        // Language is optional and is only set through setLang. Without it, that segment is left
        // out, giving "codec, bitrate, other" instead of "codec, bitrate, LANG, other".
        if (mStreamInfo.getLang() != null) {
            holder.tSurname.setText(mStreamInfo.getCodec() + ", " + mStreamInfo.getBitrate() + ", " + mStreamInfo.getLang().toUpperCase() + ", " + mStreamInfo.getOther_infos());
        } else {
            holder.tSurname.setText(mStreamInfo.getCodec() + ", " + mStreamInfo.getBitrate() + ", " + mStreamInfo.getOther_infos());
        }

        holder.checkBox.setChecked(pList.get(position).getSelectedState());
        // The tag carries the StreamInfo bound to this row, so a click updates the entry the
        // recycled view currently shows.
        holder.checkBox.setTag(pList.get(position));
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final CheckBox checkBox = (CheckBox) v;
                final StreamInfo mStreamInfo = (StreamInfo) checkBox.getTag();
                // Selected and enabled are set together, so both always reflect the checkbox after
                // a click.
                mStreamInfo.setSelectedState(checkBox.isChecked());
                mStreamInfo.setEnabledState(checkBox.isChecked());
            }
        });

        if (!enabled) {
            // INVISIBLE keeps the checkbox's space, so rows line up the same whether or not boxes
            // are shown.
            holder.checkBox.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return pList.size();
    }

    public List<StreamInfo> add(final StreamInfo mStreamInfo, final int position) {
        // Changes the caller's list in place and returns that same list. position must lie between
        // 0 and the current size.
        pList.add(position, mStreamInfo);
        notifyItemInserted(position);
        return pList;
    }

    public List<StreamInfo> remove(final int position) {
        pList.remove(position);
        notifyItemRemoved(position);
        return pList;
    }

    public List<StreamInfo> getList() {
        return pList;
    }
}

/*
 * Backs a dashboard list whose rows come from parallel title and subtitle string arrays in
 * resources, with one icon per position. getView reuses rows through a DashboardViewHolder tag,
 * sets the text, and looks up the icon in the IconCache's store. On a miss it queues an
 * IconRequest and starts or restarts the loader thread, leaving the image blank for now. release()
 * and refreshResources() manage the cache over the adapter's life.
 */
package com.mivorio.dev628627.app632119;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DashboardAdapter extends BaseAdapter {
    private final Context context;
    protected final LayoutInflater inflater;
    private IconCache imageLoader = null;
    private Bitmap placeholder = null;
    private TypedArray iconTypes;
    protected int rowLayoutId;
    protected int thumbnailId;
    protected int titleId;
    protected int subtitleId;
    private final boolean showSubtitles;
    private String[] titles;
    private String[] subtitles;
    private int accentColor;

    /**
     * getView indexes both arrays by position up to getCount, which is the title count, so the
     * subtitles array must be at least as long as the titles array.
     */
    public DashboardAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.rowLayoutId = R.layout.mivorio_dashboard_list_row;
        this.thumbnailId = R.id.dashboard_thumbnail;
        this.titleId = R.id.dashboard_title;
        this.subtitleId = R.id.dashboard_subtitle;
        this.showSubtitles = true;

        Resources r = context.getResources();
        if (r != null) {
            this.titles = r.getStringArray(R.array.activity_000_titles);
            this.subtitles = r.getStringArray(R.array.activity_000_subtitles);
            this.imageLoader = new IconCache(new LruIconStore(context), context);
            try {
                this.accentColor = r.getColor(R.color.secondary_color);
                // Returning here skips the fallback color below. A missing color resource, or no
                // Resources at all, falls through to it.
                return;
            } catch (Resources.NotFoundException ignore) {
            }
        }

        // Fixed fallback accent color value.
        this.accentColor = -16743231;
    }

    /**
     * Frees the typed array and the icon cache if they exist; call this once the adapter is no
     * longer used.
     */
    public final void release() {
        if (iconTypes != null) {
            iconTypes.recycle();
        }
        if (imageLoader != null) {
            imageLoader.recycle();
        }
    }

    /**
     * Passes new Resources to the icon cache. Nothing happens with a null context, no cache or no
     * resources.
     */
    public final void refreshResources(Context ctx) {
        if (ctx != null && imageLoader != null) {
            Resources resources = ctx.getResources();
            if (resources != null) {
                imageLoader.reload(resources);
            }
        }
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Item ids are the positions, and hasStableIds promises they stay fixed for each row.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only new rows are inflated and given a holder; recycled rows keep the holder stored in
        // their tag.
        if (convertView == null) {
            convertView = inflater.inflate(this.rowLayoutId, parent, false);
            if (convertView != null) {
                DashboardViewHolder holder = new DashboardViewHolder();
                holder.titleView = ((TextView) convertView.findViewById(this.titleId));
                holder.subtitleView = ((TextView) convertView.findViewById(this.subtitleId));
                holder.thumbView = ((ImageView) convertView.findViewById(this.thumbnailId));
                convertView.setTag(holder);
            }
        }

        if (convertView != null) {
            DashboardViewHolder holder = (DashboardViewHolder) convertView.getTag();
            if (holder != null) {
                if (holder.thumbView != null) {
                    SoftImageTarget target = new SoftImageTarget(holder.thumbView, position);
                    // The tag records which position the thumbnail is waiting for. It is cleared
                    // when the icon is set straight away.
                    holder.thumbView.setTag(Integer.valueOf(position));
                    IconCache loader = this.imageLoader;
                    Drawable drawable;
                    lookup: {
                        // An entry that exists but returns null counts as a miss and is requested
                        // again.
                        if (loader.iconStore.hasIcon(position)) {
                            drawable = loader.iconStore.getIcon(position);
                            if (drawable != null) {
                                break lookup;
                            }
                            IconStore staleCache = loader.iconStore;
                        }
                        // not cached: queue a request and make sure the worker thread runs
                        IconRequest request = new IconRequest(loader, (byte) 0);
                        request.iconId = position;
                        request.callback = target;
                        loader.pending.add(request);
                        // A Java thread cannot be started twice, so a terminated loader thread is
                        // replaced by a new thread running the same loader. A thread that is still
                        // running is left as it is.
                        if (loader.loaderThread.getState() == Thread.State.NEW) {
                            loader.loaderThread.start();
                        } else if (loader.loaderThread.getState() == Thread.State.TERMINATED) {
                            loader.loaderThread = new Thread(loader.loader);
                            loader.loaderThread.start();
                        }
                        drawable = null;
                    }
                    if (drawable != null) {
                        holder.thumbView.setImageDrawable(drawable);
                        holder.thumbView.setTag(null);
                    } else {
                        // Clears any icon left from the recycled row while the load is pending.
                        holder.thumbView.setImageBitmap(null);
                    }
                }

                if (holder.subtitleView != null) {
                    String[] subs = this.subtitles;
                    String retval = subs[position];
                    holder.subtitleView.setText(retval);
                    // An empty subtitle hides the view, so the row leaves no space for it.
                    if (this.showSubtitles && !retval.equals("")) {
                        holder.subtitleView.setVisibility(View.VISIBLE);
                    } else {
                        holder.subtitleView.setVisibility(View.GONE);
                    }
                }

                if (holder.titleView != null) {
                    holder.titleView.setText(titles[position]);
                }
            }
        }

        return convertView;
    }
}

/*
 * Builds swipeable full-size pages over a wallpaper list. Each position the pager asks for gets a
 * freshly inflated view, which is removed again when the pager lets it go.
 */
package com.dravivio.gujaratistatus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.utilsfile.WallpaperItem

/** One full-size page per wallpaper; an ad row is an ad placeholder page. */
class ImagePagerAdapter(private val context: Context, private val list: ArrayList<WallpaperItem>) : PagerAdapter() {

    override fun getCount(): Int = list.size

    /**
     * instantiateItem returns the page view itself as the key, so a view belongs to an item only
     * when it is that very object.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = list[position]
        val inflater = LayoutInflater.from(context)
        val page = if (item.type == AD_ROW) {
            inflater.inflate(R.layout.item_ad, container, false)
        } else {
            // The root of item_page is cast to ImageView, so that layout's root must be an
            // ImageView; Glide fills it asynchronously.
            val image = inflater.inflate(R.layout.item_page, container, false) as ImageView
            Glide.with(context).load(item.image).into(image)
            image
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}

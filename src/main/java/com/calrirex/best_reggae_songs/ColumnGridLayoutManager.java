package com.calrirex.best_reggae_songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A <code>GridLayoutManager</code> which adapts its number of columns to the width of the
 * <code>RecyclerView</code> in portrait orientation.
 */

public class ColumnGridLayoutManager extends GridLayoutManager
{
   /**
    * Weak, so the layout manager does not keep a detached RecyclerView alive.
    */
   protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
   /**
    * No initializer on purpose: the superclass constructor already sets it through the overridden
    * setSpanCount, and an initializer would overwrite that value.
    */
   protected int spanCount;

   /**
    * Simply calls the super class constructor with the same parameters as expected. Otherwise
    * unmodified.
    */

   public ColumnGridLayoutManager(final Context context, final int spanCount)
   {
      super(context, spanCount);
   }

   /**
    * Portrait picks the span count, from minimumSpanCount up to minimumSpanCount+8, whose column
    * width is closest to screen width divided by minimumSpanCount. For example, with a screen of
    * 1080 and a minimum of 2 the target is 540. A 1000-wide view gives 500 (distance 40) at 2
    * spans and 333 (distance 207) at 3, so the loop stops and returns 2. minimumSpanCount must be
    * positive.
    */
   protected final int computeSpanCount(final int minimumSpanCount)
   {
      final RecyclerView recyclerView = recyclerViewRef.get();

      if (recyclerView == null)
          return (minimumSpanCount);
      else if (recyclerView.getWidth() == 0)
      {
         // Not laid out yet: recompute once the layout has been done

         recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanLayoutListener(recyclerView));

         return (minimumSpanCount);
      }

      final Context context = recyclerView.getContext();
      final int availableWidth = recyclerView.getWidth();

      if (ScreenUtils.isPortrait(context))
          // Portrait orientation
      {
         final int minimumColumnWidth = ScreenUtils.getScreenWidth(context) / minimumSpanCount;
         final int maxSteps = 9;
         int spanCount = minimumSpanCount;
         int bestDistance = Integer.MAX_VALUE;
         int lastDistance = bestDistance;

         for (int step = 0; step < maxSteps; step++)
          // CAUTION: Evaluate descending width of columns
         {
            int quantizedSpanCount = minimumSpanCount + step;
            final int columnWidth = availableWidth / quantizedSpanCount;
            final int distance = Math.abs(columnWidth - minimumColumnWidth);

            if (distance < bestDistance)
            {
                // CRITERION: The less the distance the better the approximation

                bestDistance = distance;
                spanCount = quantizedSpanCount;
            }
            else if (distance > lastDistance)
                // Since distance is a convex function, it starts increasing after reaching its minimum
                break;

            lastDistance = distance;
         }

         return (spanCount);
      }
      else
      {
         // Landscape orientation

         /* CAUTION: At the moment just retain the default number of spans */
      }

      return (minimumSpanCount);
   }

   @Override
   public void onAttachedToWindow(RecyclerView view)
   {
      super.onAttachedToWindow(view);

      recyclerViewRef = new WeakReference<>(view);

      // The current span count is used as the minimum, so a recompute never goes below the last
      // value that was set.
      setSpanCount(computeSpanCount(spanCount));
   }

   @Override
   public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
   {
      super.onDetachedFromWindow(view, recycler);
      recyclerViewRef = new WeakReference<>(null);
   }

   @Override
   public void setSpanCount(int spanCount)
   {
      super.setSpanCount(spanCount);
      this.spanCount = spanCount;
   }

   protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
   {
      private RecyclerView recyclerView;

      public SpanLayoutListener(final RecyclerView recyclerView)
      {
         this.recyclerView = recyclerView;
      }

      @Override
      public final void onGlobalLayout()
      {
         // removeGlobalOnLayoutListener is the name before JELLY_BEAN. The listener removes itself
         // so it fires only once per registration.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
             recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
         else
             recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

         ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
      }
   }
}

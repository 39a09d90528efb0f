package com.calrirex.best_reggae_songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A <code>GridLayoutManager</code> which adapts its number of columns to the width of the
 * <code>RecyclerView</code> in portrait orientation.
 */

public class ColumnGridLayoutManager extends GridLayoutManager
{
   protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
   protected int spanCount;

   /**
    * Simply calls the super class constructor with the same parameters as expected. Otherwise
    * unmodified.
    */

   public ColumnGridLayoutManager(final Context context, final int width)
   {
      super(context, width);
   }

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

      final Context appContext = recyclerView.getContext();
      final int listWith = recyclerView.getWidth();
      final int layoutPadding = 0;
      final int availableWith = listWith - layoutPadding;
      final int defaultSpanCount = minimumSpanCount;

      if (ScreenUtils.isPortrait(appContext))
          // Portrait orientation
      {
         final int minimumColumnWidth = ScreenUtils.getScreenWidth(appContext) / defaultSpanCount;
         final int maxSteps = 9;
         int spanCount = defaultSpanCount;
         int bestDistance = Integer.MAX_VALUE;
         int lastDistance = bestDistance;

         for (int step = 0; step < maxSteps; step++)
          // CAUTION: Evaluate descending width of columns
         {
            int quantizedSpanCount = defaultSpanCount + step;
            final int columnWidth = availableWith / quantizedSpanCount;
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

      final int spanCountToUse = computeSpanCount(this.spanCount);

      setSpanCount(spanCountToUse);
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
         final View view = recyclerView;

         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
             view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
         else
             view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

         ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
      }
   }
}

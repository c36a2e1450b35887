/*
 * Binds the fragment's list and empty views by their framework ids from the given source into its
 * fields, and reset clears both fields again.
 */
package be.zenvizo.studentencodex.ui.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

public class SongListFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, be.zenvizo.studentencodex.ui.fragment.SongListFragment target, Object source) {
    View view;
    // The string names the target field so ButterKnife can report which binding failed when the id
    // is absent.
    view = finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
    target.mListView = (ListView) view;
    view = finder.findRequiredView(source, android.R.id.empty, "field 'mEmptyView'");
    target.mEmptyView = view;
  }

  public static void reset(be.zenvizo.studentencodex.ui.fragment.SongListFragment target) {
    target.mListView = null;
    target.mEmptyView = null;
  }
}

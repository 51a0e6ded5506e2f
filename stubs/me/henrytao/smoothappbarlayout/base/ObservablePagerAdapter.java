// Stands in for the smoothappbarlayout library's ObservablePagerAdapter: a pager adapter that hands out its pages.
package me.henrytao.smoothappbarlayout.base;

public interface ObservablePagerAdapter {
    ObservableFragment getObservableFragment(int position);
}

// Stands in for the swipemenulistview library's SwipeMenuCreator: fills a row's menu.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}

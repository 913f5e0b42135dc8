// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the categories of views.
package unnamed;

enum ViewCategory {
    TEXT, CHECKABLE, SELECTION, CONTAINER, BUTTON, SCROLLING, NAVIGATION, MENU
}

// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the type of a UI action.
package unnamed;

enum ActionType {
    VIEW, SCREEN, KEYBOARD, CLEAR
}

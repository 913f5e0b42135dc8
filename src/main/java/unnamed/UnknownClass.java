package unnamed;

// Marker returned when a class name cannot be loaded
final class UnknownClass {
    private UnknownClass() { }
}

/**
 * An empty package-private class with no fields, methods or behavior.
 */
class Prueba {}

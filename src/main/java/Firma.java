/**
 * Empty package-private class: it declares no fields, methods or constructors.
 */
class Firma {}

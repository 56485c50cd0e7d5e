package fr.ixnovan.cykclasses.content;

import java.util.List;

/** Kit de départ d'une classe. */
public record Kit(String classId, List<KitItem> items, List<String> commands) {}

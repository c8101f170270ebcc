package ru.cn.api.catalogue.replies;

import java.util.List;

/** The catalogue's tree of rubrics. */
public class Rubricator {
    public List<Rubric> rubrics;

    /** The rubric with the id anywhere in the tree, or null. */
    public Rubric findById(long id) {
        return find(rubrics, id);
    }

    private static Rubric find(List<Rubric> rubrics, long id) {
        if (rubrics == null) {
            return null;
        }
        for (Rubric rubric : rubrics) {
            Rubric found = rubric.id == id ? rubric : find(rubric.subitems, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

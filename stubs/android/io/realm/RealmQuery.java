// A small stand-in for io.realm (its native library and bytecode enhancer do not run off a device):
// a query over the stored objects of one class. Conditions follow each other as written: and()
// is implied between them, or() binds looser than and, beginGroup()/endGroup() are parentheses.
package io.realm;

import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private static final Object AND = new Object();
    private static final Object OR = new Object();
    private static final Object BEGIN = new Object();
    private static final Object END = new Object();

    private final Realm realm;
    private final Class<E> type;
    /** Conditions (Predicates of the object) and the markers above, in the order written. */
    private final List<Object> terms = new ArrayList<>();
    private Field sortField;
    private Sort sortOrder;
    private long limit = Long.MAX_VALUE;

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, fieldValue -> Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, fieldValue -> Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> isNull(String fieldName) {
        return condition(fieldName, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return condition(fieldName, Objects::nonNull);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return condition(fieldName, fieldValue -> fieldValue != null && ((Date) fieldValue).compareTo(value) >= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return condition(fieldName, fieldValue -> fieldValue != null && ((Date) fieldValue).compareTo(value) <= 0);
    }

    public RealmQuery<E> and() {
        terms.add(AND);
        return this;
    }

    public RealmQuery<E> or() {
        terms.add(OR);
        return this;
    }

    public RealmQuery<E> beginGroup() {
        terms.add(BEGIN);
        return this;
    }

    public RealmQuery<E> endGroup() {
        terms.add(END);
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = Realm.field(type, fieldName);
        this.sortOrder = sortOrder;
        return this;
    }

    /**
     * Any limit is accepted here, and 0 yields an empty list. Realm rejects limits below 1 with
     * IllegalArgumentException when limit is called, while this stub fails only when the query
     * runs.
     */
    public RealmQuery<E> limit(long limit) {
        this.limit = limit;
        return this;
    }

    @Nullable
    public E findFirst() {
        List<E> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        // The list is a snapshot taken when findAll runs, unlike Realm, whose results update as
        // the store changes.
        return new RealmResults<>(find());
    }

    /**
     * Only the model's own stored field names resolve here, so a dotted path through a link field
     * throws IllegalArgumentException, where Realm follows the link.
     */
    private RealmQuery<E> condition(String fieldName, Predicate<Object> test) {
        Field field = Realm.field(type, fieldName);
        terms.add((Predicate<Object>) object -> test.test(Realm.get(field, object)));
        return this;
    }

    /** The stored objects that match, sorted and limited. */
    private List<E> find() {
        synchronized (realm.store) {
            Predicate<Object> filter = parse(terms.iterator());
            List<E> found = new ArrayList<>();
            for (RealmObject object : realm.table(type)) {
                if (filter.test(object)) {
                    found.add(type.cast(object));
                }
            }
            if (sortField != null) {
                @SuppressWarnings("unchecked")
                Comparator<Object> byValue = Comparator.nullsFirst((a, b) -> ((Comparable<Object>) a).compareTo(b));
                Comparator<E> order = Comparator.comparing(object -> Realm.get(sortField, object), byValue);
                found.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
            }
            return found.size() > limit ? new ArrayList<>(found.subList(0, (int) limit)) : found;
        }
    }

    /** Terms up to the end of a group or of the query: products of conditions joined by or. */
    @SuppressWarnings("unchecked")
    private static Predicate<Object> parse(Iterator<Object> terms) {
        Predicate<Object> sum = object -> false;
        Predicate<Object> product = object -> true;
        while (terms.hasNext()) {
            Object term = terms.next();
            if (term == END) {
                break;
            } else if (term == OR) {
                sum = sum.or(product);
                product = object -> true;
            } else if (term != AND) {
                product = product.and(term == BEGIN ? parse(terms) : (Predicate<Object>) term);
            }
        }
        return sum.or(product);
    }
}

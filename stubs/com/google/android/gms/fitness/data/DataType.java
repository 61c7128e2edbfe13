// Stand-in for Google Fit (play-services-fitness is not served): its data types.
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A kind of fitness data: its fields, and the type its points aggregate into.
 */
public final class DataType {
    private static final Map<String, DataType> BY_NAME = new HashMap<>();

    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", Field.FIELD_STEPS);
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta", Field.FIELD_DISTANCE);
    public static final DataType TYPE_MOVE_MINUTES = new DataType("com.google.active_minutes", Field.FIELD_DURATION);
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", Field.FIELD_CALORIES);
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm", Field.FIELD_BPM);
    public static final DataType TYPE_WEIGHT = new DataType("com.google.weight", Field.FIELD_WEIGHT);
    public static final DataType TYPE_NUTRITION = new DataType("com.google.nutrition", Field.FIELD_NUTRIENTS, Field.FIELD_MEAL_TYPE);

    public static final DataType AGGREGATE_STEP_COUNT_DELTA = TYPE_STEP_COUNT_DELTA;
    public static final DataType AGGREGATE_DISTANCE_DELTA = TYPE_DISTANCE_DELTA;
    public static final DataType AGGREGATE_MOVE_MINUTES = TYPE_MOVE_MINUTES;
    public static final DataType AGGREGATE_CALORIES_EXPENDED = TYPE_CALORIES_EXPENDED;
    public static final DataType AGGREGATE_HEART_RATE_SUMMARY =
            new DataType("com.google.heart_rate.summary", Field.FIELD_AVERAGE, Field.FIELD_MAX, Field.FIELD_MIN);

    static {
        TYPE_HEART_RATE_BPM.aggregateType = AGGREGATE_HEART_RATE_SUMMARY;
        // Weight and nutrition get no aggregate type here, unlike Fit, which has weight and
        // nutrition summary types.
        TYPE_WEIGHT.aggregateType = null;
        TYPE_NUTRITION.aggregateType = null;
    }

    private final String name;
    private final List<Field> fields;
    private DataType aggregateType = this;

    private DataType(String name, Field... fields) {
        this.name = name;
        this.fields = Arrays.asList(fields);
        BY_NAME.put(name, this);
    }

    public String getName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }

    /** The type that points of this type aggregate into, or null for types that don't. */
    public DataType getAggregateType() {
        return aggregateType;
    }

    static DataType forName(String name) {
        return BY_NAME.get(name);
    }
}

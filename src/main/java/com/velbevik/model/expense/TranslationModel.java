/*
 * Maps each translatable row kind to the string key its names are stored under. getModelType is
 * package-private, so only code in this package reads the key.
 */
package com.velbevik.model.expense;

/**
 * The kinds of expense rows whose names have translations in ZTRANSLATION, with the ZMODELTYPE
 * value their translations are stored and looked up under.
 */
enum TranslationModel {
    EXPENSE_CATEGORIES("expense_categories"),
    PAYMENT_METHOD("payment_modes");

    private final String modelType;

    TranslationModel(String modelType) {
        this.modelType = modelType;
    }

    String getModelType() {
        return modelType;
    }
}

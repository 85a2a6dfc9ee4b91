package com.fr.data.dao;

/** Stand-in for the hosting platform's field-to-column mapping. PLACEHOLDER: filled by issue 3. */
public abstract class FieldColumnMapper {
}

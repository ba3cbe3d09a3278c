/*
 * Plain holder for the four text fields of a feedback message, all null until set.
 */
package ru.valvonex.music.model.value;

public class Feedback {
	public String email;
	public String name;
	public String subject;
	public String text;
}

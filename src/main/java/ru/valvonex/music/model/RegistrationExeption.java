/*
 * Exception that carries a registration error code and turns it into a Russian user-facing message
 * in getMessage.
 */
package ru.valvonex.music.model;

public class RegistrationExeption extends Exception {

    public static final int IVI_USER_EXISTS = 105;
    public static final int INVALID_EMAIL = 104;
    public static final int INVALID_PASSWORD = 108;
    public static final int EMAIL_EXISTS = 110;
    public static final int NICK_EXISTS = 111;

    private int code = -1;

    public RegistrationExeption(int code) {
        this.code = code;
    }

    @Override
    public String getMessage() {
        final String result;
        switch (code) {
            // Codes 105, 110 and 111 share one message, which tells the user the email is already
            // registered and to sign in instead.
            case IVI_USER_EXISTS:
            case EMAIL_EXISTS:
            case NICK_EXISTS:
                result="Пользователь с таким email уже зарегистрирован. Попробуйте войти, используя данные, указанные при регистрации ранее.";
                break;

            case INVALID_EMAIL:
                result = "Неверно введен email";
                break;

            case INVALID_PASSWORD:
                result="Неверно введен пароль";
                break;

            // Any other code, including the starting value -1, gets the generic registration-error
            // message.
            default:
                result = "Ошибка при регистрации";
        }
        return result;
    }
}

package ru.valvonex.music.app;

/** Класс-заплатка для заполнения Manifest файла для Яндекс метрического провайдера контента.
 * Используем для обеспечения передачи данных в Яндекс-метрику
 */
public class MetricaContentProvider extends com.yandex.metrica.MetricaContentProvider {
}

/*
 * Holds a built-in list of host patterns as one newline-separated string and turns it, on request,
 * into a list of bare lowercase domain names. Each call to allDomains re-parses the string from
 * scratch. It strips wildcard prefixes and stray dots, and drops blanks, comment lines and repeats
 * while keeping first-seen order.
 */
package com.dalbetor.mobile;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class DomainPresetCatalog {
    /**
     * One pattern per line, most written as '*.' plus a domain; the final newline adds no extra
     * entry because String.split drops trailing empty strings.
     */
    private static final String RAW = "*.sberbank.ru\n*.sberbank.com\n*.sber.ru\n*.online.sberbank.ru\n*.sberbankonline.ru\n*.sberbusiness.ru\n*.sberpay.ru\n*.sberdevices.ru\n*.sberid.ru\n*.sberbank-insurance.ru\n*.sberauto.ru\n*.domclick.ru\n*.sbermegamarket.ru\n*.tbank.ru\n*.tinkoff.ru\n*.tcsbank.ru\n*.dolyame.ru\n*.vtb.ru\n*.vtb24.ru\n*.online.vtb.ru\n*.alfabank.ru\n*.alfa-bank.ru\n*.alfaclick.ru\n*.gazprombank.ru\n*.gpb.ru\n*.raiffeisen.ru\n*.rshb.ru\n*.rosbank.ru\n*.open.ru\n*.mkb.ru\n*.sovcombank.ru\n*.psbank.ru\n*.pochtabank.ru\n*.mtsbank.ru\n*.otpbank.ru\n*.uralsib.ru\n*.akbars.ru\n*.rncb.ru\n*.bspb.ru\n*.bcs.ru\n*.finam.ru\n*.modulbank.ru\n*.tochka.com\n*.bank131.ru\n*.mironline.ru\n*.nspk.ru\n*.sbp.nspk.ru\n*.yoomoney.ru\n*.qiwi.com\n*.qiwi.ru\n*.webmoney.ru\n*.cloudpayments.ru\n*.yookassa.ru\n*.uniteller.ru\n*.paykeeper.ru\n*.gosuslugi.ru\n*.esia.gosuslugi.ru\n*.nalog.gov.ru\n*.fns.ru\n*.sfr.gov.ru\n*.fssprus.gov.ru\n*.rosreestr.gov.ru\n*.gibdd.ru\n*.zakupki.gov.ru\n*.kad.arbitr.ru\n*.sudrf.ru\n*.pravo.gov.ru\n*.customs.gov.ru\n*.cbr.ru\n*.mos.ru\n*.mosreg.ru\n*.emias.info\n*.transport.mos.ru\n*.yandex.ru\n*.ya.ru\n*.yandex.net\n*.yastatic.net\n*.yandexcloud.net\n*.yandexgo.ru\n*.yandexmarket.ru\n*.lavka.yandex.ru\n*.eda.yandex.ru\n*.taxi.yandex.ru\n*.kinopoisk.ru\n*.music.yandex.ru\n*.dzen.ru\n*.maps.yandex.ru\n*.vk.com\n*.vk.ru\n*.vk-cdn.net\n*.vkvideo.ru\n*.vkplay.ru\n*.mail.ru\n*.imgsmail.ru\n*.mycdn.me\n*.cloud.mail.ru\n*.ok.ru\n*.odnoklassniki.ru\n*.okcdn.ru\n*.my.games\n*.ozon.ru\n*.ozonusercontent.com\n*.wildberries.ru\n*.wb.ru\n*.wbstatic.net\n*.wbcontent.net\n*.wbbasket.ru\n*.avito.ru\n*.avito.st\n*.youla.ru\n*.aliexpress.ru\n*.dns-shop.ru\n*.citilink.ru\n*.mvideo.ru\n*.eldorado.ru\n*.onlinetrade.ru\n*.lamoda.ru\n*.sportmaster.ru\n*.detmir.ru\n*.goldapple.ru\n*.letu.ru\n*.apteka.ru\n*.eapteka.ru\n*.zdravcity.ru\n*.kuper.ru\n*.sbermarket.ru\n*.samokat.ru\n*.delivery-club.ru\n*.dostavista.ru\n*.dodopizza.ru\n*.vkusnoitochka.ru\n*.burgerkingrus.ru\n*.kfc.ru\n*.rostics.ru\n*.2gis.ru\n*.2gis.com\n*.dgis.com\n*.mts.ru\n*.login.mts.ru\n*.megafon.ru\n*.beeline.ru\n*.t2.ru\n*.tele2.ru\n*.rt.ru\n*.rostelecom.ru\n*.domru.ru\n*.yota.ru\n*.ttk.ru\n*.invitro.ru\n*.gemotest.ru\n*.helix.ru\n*.cmd-online.ru\n*.kdl.ru\n*.medsi.ru\n*.rutube.ru\n*.okko.tv\n*.ivi.ru\n*.amediateka.ru\n*.wink.ru\n*.more.tv\n*.start.ru\n*.premier.one\n*.smotrim.ru\n*.ntv.ru\n*.1tv.ru\n*.tnt-online.ru\n*.zvuk.com\n*.ria.ru\n*.tass.ru\n*.interfax.ru\n*.rbc.ru\n*.kommersant.ru\n*.vedomosti.ru\n*.lenta.ru\n*.gazeta.ru\n*.kp.ru\n*.iz.ru\n*.fontanka.ru\n*.rt.com\n*.life.ru\n*.news.ru\n*.habr.com\n*.vc.ru\n*.dtf.ru\n*.pikabu.ru\n*.drive2.ru\n*.sports.ru\n*.championat.com\n*.cybersport.ru\n*.ixbt.com\n*.4pda.to\n*.4pda.ru\n*.edu.ru\n*.uchi.ru\n*.dnevnik.ru\n*.yaklass.ru\n*.foxford.ru\n*.skillbox.ru\n*.geekbrains.ru\n*.netology.ru\n*.stepik.org\n*.hh.ru\n*.superjob.ru\n*.rabota.ru\n*.trudvsem.ru\n*.kontur.ru\n*.diadoc.ru\n*.sbis.ru\n*.1c.ru\n*.1cfresh.com\n*.bitrix24.ru\n*.bitrix.info\n*.amocrm.ru\n*.megaplan.ru\n*.cian.ru\n*.realty.yandex.ru\n*.n1.ru\n*.etagi.com\n*.auto.ru\n*.drom.ru\n*.autospot.ru\n*.carprice.ru\n*.banki.ru\n*.ingos.ru\n*.reso.ru\n*.sogaz.ru\n*.renins.ru\n*.rgs.ru\n*.vsk.ru\n*.rzd.ru\n*.ticket.rzd.ru\n*.tutu.ru\n*.aviasales.ru\n*.onetwotrip.com\n*.ostrovok.ru\n*.travel.yandex.ru\n*.aeroflot.ru\n*.s7.ru\n*.pobeda.aero\n*.utair.ru\n*.uralairlines.ru\n*.redwings.ru\n*.userapi.com\n*.my.mail.ru\n*.go.yandex\n*.vkplay.live\n*.vk.company\n*.internet.ru\n";

    private DomainPresetCatalog() {
    }

    /**
     * Builds and returns a new mutable list on every call, so a caller can change it without
     * affecting later calls.
     */
    public static List<String> allDomains() {
        // LinkedHashSet drops duplicates but keeps first-appearance order, so a name listed twice
        // appears once, at its first position.
        Set<String> values = new LinkedHashSet<String>();
        // \R matches any line-break sequence, including \r\n, so the result does not depend on the
        // line endings used in the string.
        String[] lines = RAW.split("\\R");
        for (String raw : lines) {
            // Trimming and lowercasing make ' *.Example.RU ' and '*.example.ru' collapse to the
            // same entry; toLowerCase uses the default locale.
            String line = raw == null ? "" : raw.trim().toLowerCase();
            // Blank lines and lines starting with '#' are skipped, so the list may carry comment
            // lines.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Only one leading '*.' is removed, so '*.mail.ru' becomes 'mail.ru'.
            if (line.startsWith("*.")) {
                line = line.substring(2);
            }
            // Leading dots are stripped in a loop, so '..foo.ru' and '*..foo.ru' both reduce to
            // 'foo.ru'.
            while (line.startsWith(".")) {
                line = line.substring(1);
            }
            // Trailing dots, as in a fully qualified 'foo.ru.', are removed the same way.
            while (line.endsWith(".")) {
                line = line.substring(0, line.length() - 1);
            }
            // A line made only of '*.' or dots is empty by this point and is dropped.
            if (!line.isEmpty()) {
                values.add(line);
            }
        }
        return new ArrayList<String>(values);
    }
}
